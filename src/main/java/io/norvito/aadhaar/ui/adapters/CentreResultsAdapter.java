package io.norvito.aadhaar.ui.adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of enrolment centres, each styled text with a tel: link. The links are made clickable;
 * ArrayAdapter's filter narrows the rows.
 */
public class CentreResultsAdapter extends ArrayAdapter<CharSequence> {

    public CentreResultsAdapter(Context context, int resource, List<CharSequence> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setMovementMethod(LinkMovementMethod.getInstance());
        return row;
    }
}
