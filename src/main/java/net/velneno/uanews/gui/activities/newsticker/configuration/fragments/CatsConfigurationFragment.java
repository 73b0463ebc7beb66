/*
 * Shows every category in one reorderable list, with the user's chosen ones first, and keeps that
 * list in step with CatsGeneralAdapter. updateData stores both lists, rebuilds the set of chosen
 * ids from the active list, and reorders the general list so that active items lead. The adapter,
 * the empty-text marker and the hidden-items switch all work from this shared state. When the
 * adapter reports a change, its processed lists are copied into the fragment's existing list
 * objects. Drag starts from the adapter are handed to an ItemTouchHelper attached to the list.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.CatsGeneralAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.SimpleItemTouchHelperCallback;

public class CatsConfigurationFragment extends Fragment
{
    private RecyclerView           generalView;
    private ItemTouchHelper        itemTouchHelper;
    private LinkedList<Category>   general     = new LinkedList<>();
    private LinkedList<Category>   active      = new LinkedList<>();
    private final Set<Long>        selectedIds = new HashSet<>();
    private       TextView         emptyText;

    public void updateData(LinkedList<Category> general, LinkedList<Category> active)
    {
        this.general = general;
        this.active = active;

        // An empty active list means nothing has been chosen yet, so every category is treated as
        // active. This fills the list object the caller passed in.
        if (active.isEmpty())
        {
            active.addAll(general);
        }
        // The ids must be rebuilt before sorting, because sortGeneral uses them to tell inactive
        // categories apart.
        updateSelectedIds();
        sortGeneral();


        // Data can arrive before the view exists. In that case only the lists are stored, and
        // setupGeneralRecyclerView later builds the adapter from the stored general list.
        if (getView() != null && isAdded())
        {
            if (generalView != null)
            {
                if (generalView.getAdapter() != null && generalView.getAdapter() instanceof CatsGeneralAdapter)
                {
                    ((CatsGeneralAdapter) generalView.getAdapter()).updateData(this.general, selectedIds);
                }
                updateEmptyMarker();
            }
        }
    }

    private void updateSelectedIds()
    {
        selectedIds.clear();

        for (Category category : active)
        {
            selectedIds.add(category.getId());
        }
    }

    /**
     * Reorders general in place: active items in their own order, then each general item whose id
     * is not selected, in general's order. Example: general [A,B,C] with active [C] gives [C,A,B].
     * Active items are added even if general never held them.
     */
    private void sortGeneral()
    {
        LinkedList<Category> inactive = new LinkedList<>();

        for (Category current : general)
        {
            if (!selectedIds.contains(current.getId()))
            {
                inactive.add(current);
            }
        }
        general.clear();
        general.addAll(active);
        general.addAll(inactive);
    }

    private void updateEmptyMarker()
    {
        if (emptyText != null)
        {
            emptyText.setVisibility(active.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void setupGeneralRecyclerView(@NonNull View layout)
    {
        generalView = layout.findViewById(R.id.recycler_cats_general);
        LinearLayoutManager layoutManager = new LinearLayoutManager(layout.getContext(), RecyclerView.VERTICAL, false);
        generalView.setLayoutManager(layoutManager);
        generalView.setHasFixedSize(true);
        generalView.setNestedScrollingEnabled(true);
        generalView.setItemAnimator(new DefaultItemAnimator());
        CatsGeneralAdapter adapter = new CatsGeneralAdapter(general, selectedIds);

        // Clears and refills the fragment's existing lists instead of replacing them, so the
        // fragment's state follows the user's edits in the adapter.
        adapter.setOnDataChangedListener(() -> {
            LinkedList<Category> active = adapter.processUserCats();
            CatsConfigurationFragment.this.active.clear();
            CatsConfigurationFragment.this.active.addAll(active);
            LinkedList<Category> general = adapter.processAllCats();
            CatsConfigurationFragment.this.general.clear();
            CatsConfigurationFragment.this.general.addAll(general);
        });

        generalView.setAdapter(adapter);
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(generalView);

        adapter.setOnDragStartListener(viewHolder -> {

            if (itemTouchHelper != null)
            {
                itemTouchHelper.startDrag(viewHolder);
            }
        });
    }


    private void initGui(@NonNull View layout)
    {
        emptyText = layout.findViewById(R.id.cats_list_empty);
        SwitchCompat compat = layout.findViewById(R.id.cats_show_all_switch);
        //noinspection CodeBlock2Expr
        compat.setOnCheckedChangeListener((compoundButton, checked) -> {

            // The switch sets whether the adapter shows hidden categories. Nothing happens if the
            // list is not set up yet.
            if (generalView != null && generalView.getAdapter() instanceof CatsGeneralAdapter)
            {
                ((CatsGeneralAdapter) generalView.getAdapter()).setShowHidden(checked);
            }
        });
        setupGeneralRecyclerView(layout);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.ac_cats_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }
}
