/*
 * Shows the signed-in user's feedback history as a date-sorted list, or a status message in its
 * place. onResume calls reloadData, which either shows an "empty" message right away or starts
 * RequestFeedbacksTask. The task fetches the list in the background, then sets messageId and calls
 * refreshUI, which updates the host activity's badge, rebuilds the adapter and calls showMessage.
 * The fields feedbacksList, messageId and viewLoaded are the shared state that links these steps.
 * FeedbackListAdapter binds each Feedback to a row and sends row taps to the host activity.
 */
package com.dratatro.jedonnemonavis.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dratatro.jedonnemonavis.ApplicationManager;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.object.Feedback;
import com.dratatro.jedonnemonavis.utils.ImageLoader;
import com.dratatro.jedonnemonavis.utils.MyLog;

import java.util.ArrayList;

public class HistoryFragment extends SherlockListFragment {

	/**
	 * FIELDS
	 */
	public static final String TAG = HistoryFragment.class.getSimpleName();
	
	private ListView listView;
	private TextView messageTV;
	/**
	 * Taken from ApplicationManager in onCreate and used by every adapter row to load product
	 * pictures.
	 */
	private ImageLoader imageLoader=null;
	
	/**
	 * Cleared by reloadData and filled by the background task; it stays null if the fetch throws.
	 */
	private ArrayList<Feedback> feedbacksList;		
	/**
	 * Zero or less means the list is shown; any other value is a string resource shown in place of
	 * the list.
	 */
	private int									messageId;
	/**
	 * False until onCreateView has built the views, so refreshUI does nothing while a task
	 * finishes before the view exists.
	 */
	private boolean								viewLoaded;
	
	public static HistoryFragment newInstance() {
		HistoryFragment fragment = new HistoryFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		MyLog.d(TAG, "ATTACH");
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		MyLog.d(TAG, "DETACH");
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.imageLoader = ApplicationManager.getImageLoader(getActivity());
		viewLoaded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		this.listView = (ListView) view.findViewById(android.R.id.list);
		this.messageTV = (TextView) view.findViewById(R.id.message);
		viewLoaded = true;
		return view;
	}
	
	@Override
	public void onResume() {
		MyLog.d(TAG, "onResume()");
		super.onResume();
		
		// Get actual history
		reloadData();
	}
	
	/**
	 * The badge counts feedbacks that have any unread messages, not the messages themselves. For
	 * example, unread counts of 2, 0 and 5 give a badge of 2. While the list is still null, as it
	 * is during onPreExecute, only the message is updated.
	 */
	private void refreshUI() {
		if (viewLoaded) {
			if (listView != null && feedbacksList != null && getActivity() != null) {
				// set app badge
				int badge = 0;
				for (Feedback feedback : feedbacksList) {
					if (feedback.messagesUnreads> 0) {
						badge++;
					}
				}
				((TabsMainActivity) getActivity()).setAppBadge(badge);

				FeedbackListAdapter feedbackListAdapter = new FeedbackListAdapter(getActivity(), feedbacksList);
				feedbackListAdapter.sort(Feedback.COMPARE_BY_DATE);
				listView.setAdapter(feedbackListAdapter);
			} else {
				if (listView == null) {
					((TabsMainActivity) getActivity()).setAppBadge(0);
				}
			}
			showMessage();

		}
	}
	
	/**
	 * The list and the message are never both visible: a positive messageId hides the list, and
	 * zero shows it.
	 */
	private void showMessage() {
		if (listView != null && messageTV != null) {
			if (messageId <= 0) {
				messageTV.setText("");
				messageTV.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			} else {
				messageTV.setVisibility(View.VISIBLE);
				messageTV.setText(messageId);
				listView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * A fetch starts only if the user is authenticated or already has a GUID; otherwise the
	 * empty-history message is shown and no task runs.
	 */
	public void reloadData() {
		DataManager dataManager = DataManager.getInstance(getActivity());
		// Clearing the list first means a failed fetch leaves it null, which onPostExecute reports
		// as a download error.
		feedbacksList = null;

		if (false == dataManager.userIsAuthenticated() && null == dataManager.getUserGUID()) {
			// User neither authenticated nor registered.
			messageId = R.string.history_message_empty;
			showMessage();
		}
		else {
			// Fetch user history in background.
			new RequestFeedbacksTask().execute();
		}
	}
	
	
	
	private class RequestFeedbacksTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// reloadData has just cleared the list, so this normally shows the downloading message
			// before the fetch.
			if (feedbacksList == null) {
				messageId = R.string.history_message_downloading;
			}
			refreshUI();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DataManager dataManager = DataManager.getInstance(getActivity());

			try {
				feedbacksList = dataManager.getUserFeedBacks(getActivity());			
			} catch (Throwable t) {
				t.printStackTrace();
			}						
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			// Check if returned something
			if (feedbacksList != null) {
				// Check if the history returned is empty or not
				if (feedbacksList.isEmpty()) {
					messageId = R.string.history_message_empty;
					refreshUI();
				} else {
					messageId = 0;
					refreshUI();
				}
			} else {
				// Fail to fetch feedbacks...
				messageId = R.string.history_message_error_download;
				refreshUI();
			}
						
		}
	}
	
	
	/**************************************************************************
	 * CUSTOM ARRAY ADAPTER *
	 **************************************************************************/
	public class FeedbackListAdapter extends ArrayAdapter<Feedback> {

		public FeedbackListAdapter(Context context, ArrayList<Feedback> feedbacks) {
			super(context, R.layout.history_product_row, feedbacks);
		}

		@Override
		public int getViewTypeCount() {			
			// Every row uses the same layout, so any recycled convertView can be refilled for any
			// position.
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Feedback item = getItem(position);
			// called when row is first time initialized
			View rowView = convertView;
			if (convertView == null) {
				rowView = LayoutInflater.from(getContext()).inflate(R.layout.history_product_row,  null,  true);				
			}
			
			// by the time we arrive here row is already initiated so we fill it with data
			setCellDataContent(rowView, item);
			
			// The listener is set again on each bind, so a recycled row opens the detail for its
			// current item and not for an earlier one.
			rowView.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
		            	((TabsMainActivity)getActivity()).actionShowHistoryDetail(item.id);
		        }
		    });

			return rowView;
		}

		@SuppressLint("DefaultLocale")
		protected void setCellDataContent(View row, Feedback item) {
		
			TextView brandText = (TextView) row.findViewById(R.id.textViewProductBrandValue);
			TextView nameText = (TextView) row.findViewById(R.id.textViewProductCategoryValue);
			TextView subjectText = (TextView) row.findViewById(R.id.textViewProductSubjectValue);
			ImageView pictureImage = (ImageView) row.findViewById(R.id.imageViewProduct);
			TextView countBadge = (TextView) row.findViewById(R.id.textViewCount);
			// Visibility is set in both cases so that a recycled row does not keep a badge from
			// its previous item.
			countBadge.setVisibility(item.messagesUnreads> 0 ? View.VISIBLE: View.INVISIBLE);
			if (item.messagesUnreads> 0) {
				countBadge.setText(String.format("%d", item.messagesUnreads));
			}
			brandText.setText(item.product.brand);
			nameText.setText(item.product.description);
			// The creation date is formatted with the device's short date format, then placed into
			// the history_comment string.
			String dateStr = DateFormat.getDateFormat(getActivity()).format(item.createdDate);
			subjectText.setText(getString(R.string.history_comment, dateStr));
			// Product picture loading
			imageLoader.DisplayImage(item.product.imageURL, pictureImage);
			
		}
	}
	


}
