package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import obd.saukintelli.com.x10obd.R;

/**
 * Row i shows names[i], values[i] and units[i]. getCount uses names only, so values and units must
 * be at least as long as names.
 */
public class ObdListAdapter extends BaseAdapter {
	// declare
	String[] names;
	float[] values;
	String[] units;
	LayoutInflater inflater;
	Context context;

	public ObdListAdapter(Context context, String[] names, float[] values, String[] units) {
		// intialize
		this.context = context;
		this.names = names;
		this.values = values;
		this.units = units;
		// layoutInflater helps bind view
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed, so callers read the arrays they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/** PUBLIC VIEW getView(i, view, viewgroup) implementasi
		 *  method ini dipanggil untuk mendapatkan tampilan row/baris listview untuk posisi tertentu
		 *  Posisi dari tampilan yang akan dikembalikan.
		 *  Tampilan yang kemungkinan besar tampilan yang dapat digunakan kembali akan diteruskan
		 *  Grup ViewGroup yang mengembalikan tampilan ini akan dilampirkan pada.
		 * */

		convertView = inflater.inflate(R.layout.listview, null);
		TextView name = convertView.findViewById(R.id.textView);
		TextView value = convertView.findViewById(R.id.textView2);
		TextView unit = convertView.findViewById(R.id.textView3);

		name.setText(names[position]);
		// Prints the raw float, e.g. 12.5 becomes "12.5" and 3 becomes "3.0".
		value.setText(Float.toString(values[position]));
		unit.setText(units[position]);

		return convertView;
	}
}
