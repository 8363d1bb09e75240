/*
 * Lists pricing options from PricingAdapter under a header hint that opens the site home page in a
 * browser. Tapping an option hands its Pricing object to MainActivity.buyAccess, and removeSelf
 * swaps this screen back to FragmentLogin.
 */
package com.jaltatec.wasel.fragments;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.adapters.PricingAdapter;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;

public class FragmentPricing extends ListFragment implements AdapterView.OnItemClickListener {
            
	public final static String tag = FragmentPricing.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setBackgroundResource(R.drawable.pricing_background);
        // The header is added before the adapter is set, so list positions start with it: position
        // 1 is the first pricing entry.
        getListView().addHeaderView(createListHeader());
        setListAdapter(new PricingAdapter());
        
        getListView().setOnItemClickListener(this);
    }
    
    @SuppressLint("InflateParams")
	private View createListHeader() {
    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	TextView view = (TextView) inflater.inflate(R.layout.pricing_list_header, null);
    	
    	String hintText = getString(R.string.lbl_payment_problem_advise);
		view.setText(Html.fromHtml(hintText));
		// With links not clickable, a tap anywhere on the header goes to linkClickListener, which
		// opens the site home.
		view.setLinksClickable(false);
		
		view.setOnClickListener(linkClickListener);
		
    	return view;
    }

    private View.OnClickListener linkClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			// Any failure to start the view intent shows a toast instead of crashing.
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(Settings.getUrlSiteHome()));
				startActivity(i);
			} catch (Throwable e) {
				Toast.makeText(
						getActivity(),
						R.string.message_no_browser_available,
						Toast.LENGTH_LONG)
						.show();
			}
		}
	};
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads from the list view rather than the adapter, so the header offset is already
		// applied to position.
		Pricing p = (Pricing) getListView().getItemAtPosition(position);
		((MainActivity)getActivity()).buyAccess(p);
	}

	/**
	 * Replaces this screen with a new FragmentLogin through MainActivity.addFragment.
	 */
	public void removeSelf() {
		((MainActivity)getActivity()).addFragment(new FragmentLogin(), R.layout.fragment_login);
	}
}
