/*
 * Shows each string of a list as one row, choosing a normal or a disabled layout per row from a
 * matching list of Boolean flags; disabled rows are also drawn struck through.
 */
package de.ralvavo.mybackup.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RowsAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  /**
	   * values and canSee must have the same length and canSee must hold non-null Booleans, since
	   * each position is read from both.
	   */
	  private final List values;
	  private final List canSee;
	  private int layout;
	  private int layoutDisabled;
	  private int textViewId;
	  private int textViewIdDisabled;
	  
	  public RowsAdapter(Context context, int layout, int layoutDisabled, int textViewId, int textViewIdDisabled, List values, List canSee) {
	    super(context, layout, values);
	    this.context = context;
	    this.values = values;  
	    this.canSee = canSee;
	    
	    this.layout = layout;
	    this.layoutDisabled = layoutDisabled;
	    this.textViewId = textViewId;
	    this.textViewIdDisabled = textViewIdDisabled; 
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // A new row view is inflated on every call; convertView is not reused.
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = null;
	    TextView textView = null;
	    
	    if((Boolean)canSee.get(position) == false) {
		    rowView = inflater.inflate(layoutDisabled, parent, false);
		    textView = (TextView) rowView.findViewById(textViewIdDisabled);
		    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	    } else {
		    rowView = inflater.inflate(layout, parent, false);
		    textView = (TextView) rowView.findViewById(textViewId);
	    }
	
	    textView.setText(values.get(position).toString());
	    
	    return rowView;
	  }
}
