package app.life;

public class CompatPopup extends b.h.a.p {
  /**
   * Passes the parent straight to the superclass constructor and adds no behaviour.
   */
  public CompatPopup(b.h.a.i parent) {
    super(parent);
  }
}
