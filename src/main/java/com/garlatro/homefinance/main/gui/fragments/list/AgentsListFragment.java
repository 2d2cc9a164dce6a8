/*
 * Lists the agents stored in the database and lets the user create, edit, delete or pick one. Rows
 * come from loader id 0, whose cursor is AppManager.get().getAgents(). onLoadFinished swaps that
 * cursor into the adapter and toggles between the empty message and the list. The list is reloaded
 * through restartLoader on resume, on swipe-to-refresh and after a delete. A long press stores the
 * row position in the adapter, and onContextItemSelected reads it back to act on that agent. A tap
 * returns the agent either to the fragment that opened this list or to AgentFragment.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.AgentCursor;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.DebtFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AgentFragment;
import com.garlatro.homefinance.main.objects.references.Agent;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.util.Calendar;

public class AgentsListFragment extends MyListFragmentSelectable implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Appending the current time in milliseconds gives each instance its own back-stack name,
     * returned by getBackStack.
     */
    private final String mBackStack = "AgentsListFragment" + Calendar.getInstance().getTimeInMillis();
    private TextView mEmptyTV;
    private MyAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment is retained across configuration changes, so the adapter built here
        // survives while onCreateView re-creates the views around it.
        setRetainInstance(true);
        mAdapter = new MyAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fillActionBar();

        View v = inflater.inflate(R.layout.list_reference, null);
        mEmptyTV = (TextView) v.findViewById(R.id.empty);
        View fabView = v.findViewById(R.id.add_fabView);
        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewItem();
            }
        });
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.reference_RecycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(fabView));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);
        // Long-pressing a row opens a context menu; each row's view holder inflates its items.
        registerForContextMenu(recyclerView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });
        // The spinner stays on until onLoadFinished turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        // initLoader reuses a retained loader with id 0 if one exists; otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    @Override
    public void updateList() {
        // restartLoader drops the current loader and builds a new one through onCreateLoader, so
        // the agents query runs again.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos;

        // The position was stored by the row's long-click listener just before the menu opened. If
        // reading it throws, the item goes straight to the superclass.
        try {
            pos = mAdapter.getPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }

        Agent agent = ((AgentCursor) mAdapter.getItem(pos)).getAgent();

        switch (item.getItemId()) {

            case R.id.menu_item_change_ctx:
                Bundle extras = new Bundle();
                // This agent id is the only thing that separates editing from createNewItem, which
                // passes an empty Bundle.
                extras.putString("com.garlatro.homefinance.agent_id", agent.getId());
                onItemSelected(extras);
                break;
            case R.id.menu_item_delete_ctx:
                agent.delete();
                // Reloading removes the deleted row from the list.
                updateList();
                break;
        }
        // The superclass is called for every item, including the two handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onItemSelected(Bundle extras) {
        mCallBacks.onItemSelected(this, new AgentFragment(), extras);
    }

    @Override
    protected void fillActionBar() {
        ActionBar ab = mActivity.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.agents);
            ab.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    @Override
    protected void createNewItem() {
        onItemSelected(new Bundle());
    }

    @Override
    protected void returnResult(AbstractItem item) {
        Fragment targetFragment = getTargetFragment();
        // With no target fragment, tapping an agent opens it in AgentFragment. With a target, the
        // agent is handed back to that fragment.
        if (targetFragment == null) {

            Bundle extras = new Bundle();
            extras.putString("com.garlatro.homefinance.agent_id", item.getId());
            onItemSelected(extras);

        } else {
            // The id is written into the target's own arguments bundle, so those arguments must
            // not be null.
            Bundle extras = targetFragment.getArguments();
            extras.putString("com.garlatro.homefinance.agent_id", item.getId());
            if (AppManager.get().isTablet()) {
                mCallBacks.onUpdateItem();
            }
            // The target must be a DebtFragment for this cast. Flag 0 pops down to that fragment's
            // named entry but keeps the entry itself, so the fragment shows again.
            getFragmentManager().popBackStack(((DebtFragment) targetFragment).getBackStack(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in AgentFragment.
        updateList();
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    public class MyAdapter extends CursorAdapter {

        /**
         * Holds the last long-pressed row and is 0 until a long press happens.
         */
        private int position;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            public final TextView mNameTextView;
            public final LinearLayout mLinearLayout;

            public MyViewHolder(View v) {
                super(v);
                mNameTextView = (TextView) v.findViewById(R.id.name_textView);
                mLinearLayout = (LinearLayout) v.findViewById(R.id.lineLayout);

                v.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = mActivity.getMenuInflater();
                inflater.inflate(R.menu.reference_list_item_context_short, menu);
            }
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_agent, viewGroup, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final Agent agent = ((AgentCursor) getItem(position)).getAgent();
            final MyViewHolder myViewHolder = (MyViewHolder) viewHolder;

            // A null agent leaves the holder showing whatever it was last bound to.
            if (agent == null) {
                return;
            }

            myViewHolder.mNameTextView.setText(agent.getName());

            // Listeners are set on every bind so a recycled holder acts on its current agent.
            myViewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult(agent);
                }
            });
            myViewHolder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getAdapterPosition reflects the row's current place even if items shifted
                    // after binding. Returning false lets the long press go on to open the context
                    // menu.
                    setPosition(myViewHolder.getAdapterPosition());
                    return false;
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            final MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
            myViewHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myViewHolder);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AgentsListCursorLoader(mActivity);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);

        // A null or empty cursor hides the whole refresh layout, list included, and shows the
        // empty message.
        if (cursor != null && cursor.getCount() > 0) {
            mEmptyTV.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyTV.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter stops using the old cursor.
        mAdapter.changeCursor(null);
    }

    /**
     * Being static, the loader holds no reference to the fragment; loadCursor runs the agents
     * query.
     */
    private static class AgentsListCursorLoader extends SQLiteCursorLoader {

        public AgentsListCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected AgentCursor loadCursor() {
            return AppManager.get().getAgents();
        }
    }
}
