/*
 * Lists the entries of Papago.destList as rows, each with an icon for its kind and a title, and
 * starts a search for the entry whose title is tapped, then returns to the Papago activity. Rows
 * are rebuilt from destList in onCreate and on every new intent. An entry holding both a name and
 * an address first opens a dialog: one button searches it unchanged, the other moves the address
 * into name before searching. position_add_poi carries the tapped row from the click to the dialog
 * buttons. Volume keys change the music volume and Back returns to Papago.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;
import com.pelnevan.PapagoJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.velrenia.geo.GeoUri;

public class FuncList extends ListActivity {
	/**
	 * Passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ASK_ADDRESS_OR_POI = 101;
	/**
	 * Index into Papago.destList of the last row that opened the dialog; the dialog buttons read
	 * it, so it must be set before showDialog.
	 */
	private int position_add_poi;
	/**
	 * One map per destList entry with a String under "title" and a drawable id under "img";
	 * getView also applies a "view_btn" drawable when one is present.
	 */
	private List<Map<String, Object>> mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mData = getData();
		// An empty list shows a toast and goes back to Papago.
		if (mData.size() == 0) {
			Toast.makeText(this, "剪貼簿無有效資料", Toast.LENGTH_LONG).show();
			GoBack();
		}

		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs when the running activity receives a new intent; it repeats the onCreate steps so
		// the rows match the current destList.
		super.onNewIntent(intent);
		mData = getData();
		if (mData.size() == 0) {
			Toast.makeText(this, "剪貼簿無有效資料", Toast.LENGTH_LONG).show();
			GoBack();
		}

		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);
	}

	/**
	 * Starts Papago and finishes this activity; each way out of this screen goes through here.
	 */
	private void GoBack() {
		Intent intent = new Intent();
		intent.setClass(this, Papago.class);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here and change the music stream with the volume UI and a
		// feedback sound; keys other than these and Back get the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			GoBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds one row per destList entry, in order. An entry at (0,0) counts as having no
	 * coordinates and shows its tel, else its address, else its name; e.g. an entry with both tel
	 * and address shows the tel with the phone icon.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		String wszTemp = "";

		boolean addr_poi = false, coordinate = false;
		// A null destList shows a message, starts the return to Papago and yields an empty list.
		if(Papago.destList == null){
			Toast.makeText(getBaseContext(), R.string.msg_CouldnotfindData, Toast.LENGTH_SHORT).show();
			GoBack();
		}else{
			for (int counter = 0; counter < Papago.destList.size(); counter++) {
				// Flags and title are reset for each entry so one entry's kind does not carry into
				// the next.
				addr_poi = coordinate = false;
				wszTemp = "";

				if(Papago.destList.get(counter).gpsDataData.x == 0 && Papago.destList.get(counter).gpsDataData.y == 0){
					if (Papago.destList.get(counter).tel != null) {
						wszTemp = Papago.destList.get(counter).tel;
					} else if (Papago.destList.get(counter).address != null) {
						wszTemp = Papago.destList.get(counter).address;
						addr_poi = true;
					} else if (Papago.destList.get(counter).name != null) {
						wszTemp = Papago.destList.get(counter).name;
						addr_poi = true;
					} 
				}else {
					// Any nonzero x or y shows the entry as a coordinate string built from y, then
					// x.
					wszTemp = GeoUri.toCoordinateString(
							Papago.destList.get(counter).gpsDataData.y,
							Papago.destList.get(counter).gpsDataData.x);
					coordinate = true;
				} 
				map = new HashMap<String, Object>();
				map.put("title", wszTemp);

				// Address and name rows share the add icon and coordinates get the position icon;
				// every other row, including one with no tel, address or name and so an empty
				// title, gets the phone icon.
				if (addr_poi)
					map.put("img", R.drawable.add);
				else if (coordinate)
					map.put("img", R.drawable.position);
				else
					map.put("img", R.drawable.phone);
				myData.add(map);
			}
		}

		return myData;
	}

	static public void ShowDialog(String strDefault, int nStrLen, int nStyle) {
	}

	/**
	 * Holds a row's child views in the row's tag so a recycled row does not have to look them up
	 * again.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public ImageButton viewBtn;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Inflates vlist only when no recycled view is offered; a recycled row reuses the holder
		 * in its tag and gets its icon, title and click listener set again for the new position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.vlist, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.viewBtn = (ImageButton) convertView
						.findViewById(R.id.view_btn);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setBackgroundResource((Integer) mData.get(position).get(
					"img"));
			holder.title.setText((String) mData.get(position).get("title"));

			if (mData.get(position).get("view_btn") != null)
				holder.viewBtn.setBackgroundResource((Integer) mData.get(
						position).get("view_btn"));
			// A new listener on each bind keeps the click tied to this position rather than the
			// one the recycled view first showed.
			holder.title.setOnClickListener(new SearchButtonListener(position));

			return convertView;
		}

		class SearchButtonListener implements View.OnClickListener {
			private int position;

			SearchButtonListener(int pos) {
				position = pos;
			}

			public void onClick(View v) {
				// With name or address missing there is no choice to make, so the entry is
				// searched as it is; with both present, the row index is saved and the dialog asks
				// how to search.
				if (Papago.destList.get(position).name == null
						|| Papago.destList.get(position).address == null) {
					PapagoJNI.iPoiP2pSearch(Papago.destList.get(position));
					GoBack();
				} else {
					position_add_poi = position;

					showDialog(DIALOG_ASK_ADDRESS_OR_POI);
				}
			}

		}
	}

	/**
	 * The activity calls this once per id and reuses the dialog on later showDialog calls; the
	 * buttons read position_add_poi when clicked, so they act on the most recently tapped row.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ASK_ADDRESS_OR_POI:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.m10)
					.setTitle(R.string.app_name)
					.setPositiveButton(
							getResources().getString(
									R.string.ids_native_findtype_road),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									PapagoJNI
											.iPoiP2pSearch(Papago.destList
													.get(position_add_poi));
									GoBack();
								}
							})
					.setNegativeButton(
							getResources().getString(
									R.string.ids_native_findtype_poi),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Moves the address into name and clears address before the
									// search, which changes the shared destList entry itself.
									Papago.destList.get(position_add_poi).name = Papago.destList
											.get(position_add_poi).address;
									Papago.destList.get(position_add_poi).address = null;
									PapagoJNI
											.iPoiP2pSearch(Papago.destList
													.get(position_add_poi));
									GoBack();
								}
							}).create();
			break;
		}
		return dialog;
	}
}
