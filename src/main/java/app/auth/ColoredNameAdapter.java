/*
 * Renders a list of ComputerInfo objects as simplified rows that show only the display name, in
 * one text color fixed at construction. getView reuses a recycled row when Android passes one and
 * inflates a new row otherwise.
 */
package app.auth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.mircius.fingerprintauth.R;

import java.util.ArrayList;
import java.util.List;

public class ColoredNameAdapter extends ArrayAdapter {
    private Context context;
    private List computers;
    private int textColor;

    public ColoredNameAdapter(Context context, ArrayList comps, int textColor) {
        super(context, 0, comps);
        this.context = context;
        this.computers = comps;
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.computer_list_row_simplified, parent, false);
        }

        // The list is raw, so every element must be a ComputerInfo or this cast throws
        // ClassCastException.
        ComputerInfo comp = (ComputerInfo) this.computers.get(position);

        TextView txt = view.findViewById(R.id.CompName);
        txt.setText(comp.getDisplayName());

        // The color is set on each bind, so a recycled row shows the adapter's color.
        txt.setTextColor(textColor);
        return view;
    }
}
