/*
 * Feeds an ExpandableListView from two lists given at construction. The group rows are computers
 * and the child rows are their account names. Group row i reads groups[i] and its children read
 * the list at children[i], so both lists must keep the same order and length. Rows are inflated
 * once and then reused through convertView. Child text is recolored only when the hosting
 * WidgetConfigActivity reports the light theme.
 */
package app.auth;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.WidgetConfigActivity;

import java.util.List;

import androidx.core.content.ContextCompat;

public class AccountListAdapter extends BaseExpandableListAdapter{

    private Context context;
    private List groups;
    /**
     * Holds one List of String per group, at the same index as that group's name in groups.
     */
    private List children;

    public AccountListAdapter(Context context, List groups, List children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((List)children.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, and hasStableIds returns false, so the list does not rely on ids
        // surviving data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final String child_name = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.widget_config_list_item_child, null);
        }

        TextView tv = convertView.findViewById(R.id.widgetone_account_name);

        // The context must be a WidgetConfigActivity for this cast to succeed. Under any other
        // theme name, the child layout's own text color is kept.
        if (((WidgetConfigActivity)context).getThemeName().equals("light"))
            tv.setTextColor(ContextCompat.getColor(context, R.color.textColorDefault));
        tv.setText(child_name);
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List)children.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String computer_name = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.widget_config_list_item_group, null);
        }

        TextView tv = convertView.findViewById(R.id.widgetone_computer_name);
        // Bold is set on every bind, so reused group rows keep the same style.
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(computer_name);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
