/*
 * Shows test results as a vertical RecyclerView list. The adapter is created together with the
 * fragment, so the host can call setResults or clearResults even before onCreateView has run. Each
 * call changes the adapter's data and then notifies it, so an attached list redraws in full.
 */
package com.calbelix.mobileiq.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbelix.mobileiq.app.adapter.ProfessionalTestResultAdapter;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.model.TestResultItem;

import java.util.List;

public class ProfessionalTestFragment extends Fragment {
    private View rootView;

    private RecyclerView recyclerView;
    /**
     * Created at declaration, not in onCreateView, so the public update methods never find it
     * null.
     */
    private ProfessionalTestResultAdapter adapter = new ProfessionalTestResultAdapter();

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView
                .findViewById(AppResources.IdRes.professional_test_result);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    private void prepare() {

    }

    /**
     * Calls the adapter's removeDuplicateTests and then asks the list to redraw everything.
     */
    public void clearResults() {
        adapter.removeDuplicateTests();
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands the list to the adapter and triggers a full redraw.
     */
    public void setResults(List<TestResultItem> results) {
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.LayoutRes.professional_test_details, container,
                false);

        prepare();
        initRecyclerView();

        return rootView;
    }
}
