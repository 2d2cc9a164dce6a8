/*
 * Edits the name of one agent. onCreate loads an existing agent by id from the arguments or
 * creates a new one, and a text watcher copies the name field into that object. Save and delete
 * act on the object, notify the host on tablets, and then pop the back stack to the target agents
 * list's entry.
 */
package com.garlatro.homefinance.main.gui.fragments.referens;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.list.AgentsListFragment;
import com.garlatro.homefinance.main.objects.references.Agent;

import java.util.Calendar;

public class AgentFragment extends MyFragmentItem implements View.OnClickListener{

	/**
	 * Argument key with the id of an existing agent. Without it, a new agent is created and
	 * edited.
	 */
	public static final String EXTRA_AGENT_ID =
			"com.garlatro.homefinance.agent_id";
	
	private EditText mNameEditText;
	
	private Agent mAgent;
	
	private final String mBackStack = 
			"AgentFragment" + Calendar.getInstance().getTimeInMillis();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the agent and its edited name across configuration changes.
		setRetainInstance(true);
		
		Bundle arguments = getArguments();
		
		if (arguments.getString(EXTRA_AGENT_ID) != null) {
			String mAgentId = arguments.getString(EXTRA_AGENT_ID);
			
			mAgent = AppManager.get().getAgent(mAgentId);
		} else {
			mAgent = new Agent(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.agent, container, false);
		
		if (!AppManager.get().isMainScreenInMasterFragment(mActivity)) {
			ActionBar actionBar = mActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeAsUpIndicator(R.mipmap.ic_cross);
			}
		}
		
		mNameEditText = v.findViewById(R.id.name_editText);
		
		if (mAgent.getName() != null) {
			mNameEditText.setText(mAgent.getName());
		}
		
		ImageView saveImageView = v.findViewById(R.id.save_imageView);
		ImageView deleteImageView = v.findViewById(R.id.delete_imageView);
		
		// The watcher is attached after the first setText, so that call does not fire it.
		// updateName below then sets the same text with the watcher in place, which writes the
		// name back into mAgent unchanged.
		setOnClickListeners(saveImageView, deleteImageView);
		
		updateName();
		
		return v;
	}
	
	private void setOnClickListeners(ImageView saveImageView,
			ImageView deleteImageView) {
		saveImageView.setOnClickListener(this);
		deleteImageView.setOnClickListener(this);
		
		mNameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is stored as a null name, which saveItem rejects.
				if (s.toString().isEmpty()) {
					mAgent.setName(null);
				} else {
					mAgent.setName(s.toString());
				}
			}
		});
	}
	
	@Override
	public String getBackStack() {
		return mBackStack;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_imageView:
			saveItem();
			break;
		case R.id.delete_imageView:
			deleteItem();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only an agent that is already stored is deleted. The target is cast to AgentsListFragment,
	 * and the stack is popped by that list's name with flags 0, which keeps the list's own entry
	 * and removes everything above it.
	 */
	private void deleteItem() {
		if (!mAgent.isNew()) {
			mAgent.delete();
		}
		
		if (AppManager.get().isTablet()) {
			mCallBacks.onItemUpdated();
		}
		
		AgentsListFragment targetFragment = (AgentsListFragment) getTargetFragment();
		String backStack = targetFragment.getBackStack();
		getFragmentManager().popBackStack(backStack, 0);
	}

	@Override
	public void saveItem() {
		
		// With no name, a toast is shown and the method returns, leaving the screen open and
		// nothing saved.
		if (mAgent.getName() == null) {
			Toast.makeText(mActivity, R.string.name, Toast.LENGTH_LONG).show();
			return;
		}
		
		mAgent.save(true);
		
		String message = mActivity.getString(R.string.saved);
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		
		Fragment targetFragment = getTargetFragment();
		
		// On tablets the host is notified before the back stack is popped to the agents list.
		if (AppManager.get().isTablet()) {
    		mCallBacks.onItemUpdated();
    	}

		AgentsListFragment fragment = (AgentsListFragment) targetFragment;
		String backStack = fragment.getBackStack();
		getFragmentManager().popBackStack(backStack, 0);
	}

	private void updateName() {
		if (mAgent.getName() != null) {
			mNameEditText.setText(mAgent.getName());
		}
	}

}
