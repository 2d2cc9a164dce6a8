/*
 * Shows a grid of icons that the user can pick for the fragment that opened this one (its target
 * fragment), and writes the choice into that fragment's arguments. fillThumbIds builds mThumbIds
 * from built-in drawables plus PNG files in the icon directory, and picks the set by whether the
 * target is an AccountFragment. ImageAdapter renders that list. A tap stores either a resource id
 * or a file name, then pops the back stack to the target. The add button asks MainActivity for a
 * new icon, and the context menu deletes user files and rebuilds the list. The target must be set
 * before onCreate, because the list is filled there.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.CategoryFragment;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class ImagesListFragment extends MyFragment{

	/**
	 * Bundle keys written into the target fragment's arguments. A built-in pick sets EXTRA_IMAGE
	 * to a resource id. A file pick sets EXTRA_USER_ICON to true and EXTRA_ICON to the file name.
	 */
	public static final String EXTRA_ICON="com.garlatro.homefinance.main.gui.fragments.icon";
	public static final String EXTRA_IMAGE="com.garlatro.homefinance.main.gui.fragments.image";
	public static final String EXTRA_USER_ICON="com.garlatro.homefinance.main.gui.fragments.user_icon";
	
	private GridView  mGrid;
	/**
	 * Backing list for ImageAdapter. It is replaced with a fresh list on each fillThumbIds call
	 * and stays empty when no target fragment is set.
	 */
	private ArrayList<ImageItem> mThumbIds=null;
	
	/**
	 * Static, so it is computed once when the class loads and every instance returns the same
	 * back-stack tag.
	 */
	private static final String mBackStack="ImagesListFragment"+Calendar.getInstance().getTimeInMillis();

	/**
	 * One grid entry, in one of two forms. A nonzero mImageId means a built-in drawable. An
	 * mImageId of 0 with mImageName set means a file in the icon directory. Callers test the id
	 * against 0 to tell the two apart.
	 */
	private static class ImageItem {
		private int mImageId=0;
		private String mImageName=null;
		
		ImageItem(int id){
			mImageId=id;
		}
		
		ImageItem(String name){
			mImageName=name;
		}

		int getImageId() {
			return mImageId;
		}

		String getImageName() {
			return mImageName;
		}
	}
	
	@SuppressWarnings("unused")
	public ImagesListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps mThumbIds across configuration changes, so the directory
		// scan and reflection in fillThumbIds are not repeated on rotation.
		setRetainInstance(true);
		fillThumbIds();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View view= inflater.inflate(
				R.layout.grid_images, parent, false);

		// find the grid view
		mGrid = (GridView)view.findViewById(R.id.gridImages);
		mGrid.setNumColumns(android.widget.GridView.AUTO_FIT);
		mGrid.setStretchMode(android.widget.GridView.STRETCH_SPACING_UNIFORM);

		// set the adapter
		mGrid.setAdapter(new ImageAdapter());
		
		// Applies 5-pixel spacing on top of the auto-fit and uniform-stretch settings made just
		// above.
		adjustGridView();

		// set on item click listener
		mGrid.setOnItemClickListener((parent1, v, position, id) -> {
			// The picked icon is handed back by mutating the target's own arguments bundle. The
			// target reads it when it becomes visible again.
			Fragment fr;
			if ((fr = getTargetFragment())!=null){
				Bundle bundle = fr.getArguments();
				// An id of 0 marks a user file, so the file name is sent instead of a resource id.
				if (mThumbIds.get(position).getImageId()!=0){
					bundle.putInt(EXTRA_IMAGE, mThumbIds.get(position).getImageId());
				}else{
					bundle.putBoolean(EXTRA_USER_ICON, true);
					bundle.putString(EXTRA_ICON, mThumbIds.get(position).getImageName());
				}
				if (fr instanceof MyFragment){
					MyFragment myFragment=(MyFragment)fr;
					// Only a MyFragment target supplies a back-stack tag. Popping with flags 0
					// removes every entry above that tag but keeps the target itself, which brings
					// it back on screen.
					mCallBacks.onUpdateItem();
					getFragmentManager().popBackStack(myFragment.getBackStack(), 0);
				}
				
			}
		});
		
		registerForContextMenu(mGrid);
		
		View addImBtn=view.findViewById(R.id.add_fabView);
		addImBtn.setOnClickListener(v -> {
			// A request code chosen by target type: 1003 for an AccountFragment, 1002 for a
			// CategoryFragment, and 0 for anything else, including no target.
			int requestCode = 0;
			Fragment fr = getTargetFragment();
			if (fr != null) {
				if (fr instanceof AccountFragment) {
					requestCode = 1003;
				} else if (fr instanceof CategoryFragment) {
					requestCode = 1002;
				}
			}
			((MainActivity) mActivity).addNewIcon(requestCode);

		});
		
		return view;
	}
	
	private void adjustGridView() {
		mGrid.setNumColumns(android.widget.GridView.AUTO_FIT);
		mGrid.setVerticalSpacing(5);
		mGrid.setHorizontalSpacing(5);
		mGrid.setStretchMode(android.widget.GridView.STRETCH_SPACING_UNIFORM);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mActivity.getMenuInflater().inflate(R.menu.menu_delete,
				menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is an AdapterContextMenuInfo because the context menu was registered on
		// the GridView. Its position indexes both the adapter and mThumbIds.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		ImageItem imageItem = ((ImageAdapter)mGrid.getAdapter()).getItem(position);

		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_delete_ctx) {
			deleteIcon(imageItem);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Only user icons (id 0) can be deleted, and built-in drawables are ignored. The toast and the
	 * list refresh happen only when the file existed and File.delete returned true.
	 */
	private void deleteIcon(ImageItem imageItem) {
		if (imageItem.getImageId()==0){
			String path=CommonUtils.getIconPath()+imageItem.getImageName();
			File f=new File(path);
			if (f.exists()){
				if (f.delete()){
					Toast.makeText(mActivity, R.string.deleted, 
							Toast.LENGTH_SHORT).show();
					updateList();
				}
			}
		}
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}
	
	/**
	 * Rebuilds mThumbIds and tells the grid adapter, so it needs onCreateView to have set mGrid
	 * first.
	 */
	public void updateList(){
		fillThumbIds();
		((ImageAdapter)mGrid.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * An AccountFragment target gets the fixed account list plus files containing "acc_". Any
	 * other target gets the reflected drawables plus files containing "cat_". With no target the
	 * list stays empty.
	 */
	private void fillThumbIds() {
		mThumbIds=new ArrayList<>();
		Fragment fr = getTargetFragment();
		if (fr != null) {
			if (fr instanceof AccountFragment) {
				fiilListByFixedValues();
				addDownloadedSourses("acc_");
			} else {
				fillListFromDrawable();
				addDownloadedSourses("cat_");
			}
		}
	}

	/**
	 * Walks every static field of R.drawable by reflection. getInt(null) reads the static resource
	 * id, and any field that can't be read that way is skipped. Every drawable whose name starts
	 * with "cat" is kept, plus four named acc_ drawables.
	 */
	private void fillListFromDrawable() {
		Field[] drawableIds = R.drawable.class.getDeclaredFields();
		for (Field drawableId : drawableIds) {
			int id;
			try {
				id = drawableId.getInt(null);
			} catch (Exception e) {
				continue;
			}
			String name = mActivity.getResources().getResourceEntryName(id);
			if (name.substring(0, 3).equals("cat")) {
				mThumbIds.add(new ImageItem(id));
			}else if (name.equals("acc_pig_1") || name.equals("acc_pig_2") || name.equals("acc_safe_1") || name.equals("acc_safe_2")){
				mThumbIds.add(new ImageItem(id));
			}
		}
	}

	/**
	 * The fixed account icon set, in display order. It includes three drawables whose names start
	 * with cat_, which also appear in the category grid.
	 */
	private void fiilListByFixedValues() {
		mThumbIds.add(new ImageItem(R.drawable.acc_bank));
		mThumbIds.add(new ImageItem(R.drawable.acc_officebuilding));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_3));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_4));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_5));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_6));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_7));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_8));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_9));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_10));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_11));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_12));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_13));
		mThumbIds.add(new ImageItem(R.drawable.acc_wallet_14));
		mThumbIds.add(new ImageItem(R.drawable.acc_visa_5));
		mThumbIds.add(new ImageItem(R.drawable.acc_visa_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_visa_3));
		mThumbIds.add(new ImageItem(R.drawable.acc_visa_4));
		mThumbIds.add(new ImageItem(R.drawable.acc_mastercard_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_mastercard_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_mastercard_3));
		mThumbIds.add(new ImageItem(R.drawable.acc_mastercard_4));
		mThumbIds.add(new ImageItem(R.drawable.acc_mastercard_5));
		mThumbIds.add(new ImageItem(R.drawable.acc_mastercard_6));
		mThumbIds.add(new ImageItem(R.drawable.acc_maestro_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_maestro_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_google_wallet_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_google_wallet_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_google_wallet_3));
		mThumbIds.add(new ImageItem(R.drawable.acc_google_checkout));
		mThumbIds.add(new ImageItem(R.drawable.acc_paypal_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_paypal_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_pig_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_pig_2));
		mThumbIds.add(new ImageItem(R.drawable.cat_acc_moneybox));
		mThumbIds.add(new ImageItem(R.drawable.acc_cirrus));
		mThumbIds.add(new ImageItem(R.drawable.acc_card));
		mThumbIds.add(new ImageItem(R.drawable.acc_creditcard));
		mThumbIds.add(new ImageItem(R.drawable.acc_money));
		mThumbIds.add(new ImageItem(R.drawable.acc_gold));
		mThumbIds.add(new ImageItem(R.drawable.acc_safe_1));
		mThumbIds.add(new ImageItem(R.drawable.acc_safe_2));
		mThumbIds.add(new ImageItem(R.drawable.acc_bitcoin));
		mThumbIds.add(new ImageItem(R.drawable.acc_delta));
		mThumbIds.add(new ImageItem(R.drawable.acc_discover));
		mThumbIds.add(new ImageItem(R.drawable.acc_solo));
		mThumbIds.add(new ImageItem(R.drawable.acc_switch));
		mThumbIds.add(new ImageItem(R.drawable.acc_wirecard));
		mThumbIds.add(new ImageItem(R.drawable.acc_worldpay));
		mThumbIds.add(new ImageItem(R.drawable.acc_webmoney));
		mThumbIds.add(new ImageItem(R.drawable.acc_yandexmoney));
		mThumbIds.add(new ImageItem(R.drawable.acc_qiwi));
		mThumbIds.add(new ImageItem(R.drawable.acc_pro100));
		mThumbIds.add(new ImageItem(R.drawable.acc_american_express_64px));
		mThumbIds.add(new ImageItem(R.drawable.acc_cash_byr));
		mThumbIds.add(new ImageItem(R.drawable.acc_cash_eur));
		mThumbIds.add(new ImageItem(R.drawable.acc_cash_kzt));
		mThumbIds.add(new ImageItem(R.drawable.acc_cash_rub));
		mThumbIds.add(new ImageItem(R.drawable.acc_cash_uah));
		mThumbIds.add(new ImageItem(R.drawable.acc_cash_usd));
		mThumbIds.add(new ImageItem(R.drawable.acc_direct_debit));
		mThumbIds.add(new ImageItem(R.drawable.acc_ebay_64px));
		mThumbIds.add(new ImageItem(R.drawable.acc_sagepay));
		mThumbIds.add(new ImageItem(R.drawable.acc_two_checkout));
		mThumbIds.add(new ImageItem(R.drawable.acc_westernunion));
		mThumbIds.add(new ImageItem(R.drawable.acc_expense_manager));
		mThumbIds.add(new ImageItem(R.drawable.cat_paper_money));
		mThumbIds.add(new ImageItem(R.drawable.cat_acc_note));
	}

	/**
	 * The icon directory must exist and be listable, or requireNonNull throws a
	 * NullPointerException. The match is by substring, not prefix, so "my_acc_1.png" passes for
	 * "acc_", and so would a name with ".png" anywhere in it.
	 */
	private void addDownloadedSourses(String prefix) {
		// Grab the list of files that we might want
		String path = CommonUtils.getIconPath();
		File[] files = Objects.requireNonNull(new File(path).listFiles());
		for (File file : files) {
			String name = file.getName();
			if (name.contains(prefix) && name.contains(".png")) {
				mThumbIds.add(new ImageItem(name));
			}
		}
	}

	// custom image adapter class
	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mThumbIds.size();
		}

		@Override
		public ImageItem getItem(int position) {
			return mThumbIds.get(position);
		}

		/**
		 * Every item reports id 0. Click handling uses the position, not this id.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell when the grid offers one, and inflates a new cell only for
			// the first views.
			if (convertView == null) {
				LayoutInflater inflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.grid_item_image, parent, false);
			}

			// set the image bitmap to the image view
			ImageView imageView=(ImageView) convertView
					.findViewById(R.id.img_imageView);
			// Chooses the loader by item form: a user icon (id 0) is read from the icon directory
			// by file name, and a built-in one from resources by id.
			imageView
					.setImageBitmap(mThumbIds.get(position).getImageId()==0?ImageUtils.getImage(
							CommonUtils.getIconPath(), mThumbIds.get(position).getImageName()):ImageUtils.getImage(
					mActivity, mThumbIds.get(position).getImageId()));

			return convertView;
		}
	}
}
