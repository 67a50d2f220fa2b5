// Stands in for a donations / in-app billing library that no registry serves: it shows the catalog
// it is handed and answers every purchase unpaid (no key, no network, no billing).
package app.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class DonationsFragment extends Fragment {
    private Spinner catalogSpinner;
    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        catalogSpinner = new Spinner(context);
        ArrayAdapter<String> values = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                getArguments().getStringArray("googleCatalogValues"));
        values.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        catalogSpinner.setAdapter(values);
        layout.addView(catalogSpinner);
        Button donate = new Button(context);
        donate.setText("Donate");
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerUnpaid();
            }
        });
        layout.addView(donate);
        status = new TextView(context);
        layout.addView(status);
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three arguments are ignored, so any result, even one from an unrelated request,
        // shows the unpaid message for the selected catalog entry; a billing library would pass
        // the result on to its purchase flow instead.
        answerUnpaid();
    }

    private void answerUnpaid() {
        String product = getArguments().getStringArray("googleCatalog")[catalogSpinner.getSelectedItemPosition()];
        String message = "Not paid: billing is not available here, so no payment was made for " + product + ".";
        status.setText(message);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
