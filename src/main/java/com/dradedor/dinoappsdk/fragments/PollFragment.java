/*
 * Shows a yes/no poll for one page and records the user's vote. createFragment fills the
 * fragment's fields from the given Post and title. onCreateView inflates the layout and calls
 * onResumeFragment, which themes the toolbar, wires the Yes, No and edit buttons, and shows either
 * the button row or the stored answer. A vote goes through sendPollAnswer: it checks connectivity
 * and a stored token, posts on a background thread, then writes the answer into the Post and the
 * local database before showing it on the UI thread. The view, answer text, button row and edit
 * button are fields shared by these methods, so onResumeFragment must run before showAnswer or any
 * vote.
 */
package com.dradedor.dinoappsdk.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.utils.AndroidUtils;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.NetworkUtils;
import com.dradedor.dinoappsdk.utils.WebServicesUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class PollFragment extends TorleRioFragment {

	private String title;
	/**
	 * The page being shown. Its pollQuestion, pollAnswer and wpId drive the screen and the
	 * request, and a successful vote writes pollAnswer back into this same object.
	 */
	private Post page;
	private View view;
	private TextView txtViewAnswer;
	private LinearLayout lytPollButtons;
	private Button buttonEdit;
	/**
	 * Checked at the start of every vote; when it reports no network, the vote stops and a
	 * snackbar is shown.
	 */
	public NetworkUtils networkUtils = new NetworkUtils();

	/**
	 * The instance comes from DinoCustomUtils and is then filled in here. The target type is
	 * always PAGE, and titre serves as both the toolbar title and currentFragmentTitle.
	 */
	public static TorleRioFragment createFragment(Post page, long currentFragmentTargetId,
												 boolean currentFragmentPostFromMenu, String titre) {
		PollFragment fragment= DinoCustomUtils.getPollFragment();
		fragment.page = page;
		fragment.title = titre;
		fragment.currentFragmentTargetType = MenuTargetTypeEnum.PAGE;
		fragment.currentFragmentTargetId = currentFragmentTargetId;
		fragment.currentFragmentPostFromMenu = currentFragmentPostFromMenu;
		fragment.currentFragmentTitle = titre;
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_poll, container, false);
		view.findViewById(R.id.poll_background).setBackgroundColor(Configuration.getInstance(getContext()).getBackgroundColor());
		torleRioActivity = (TorleRioActivity) getActivity();
		setHasOptionsMenu(true);
		// Retaining the instance keeps page and title, which this class never puts in a bundle,
		// across activity recreation.
		setRetainInstance(true);
		// The first display happens here; onResumeFragment reads the view field, so view must be
		// assigned before this call.
		onResumeFragment();
		return view;
	}

	@Override
	public void onResumeFragment() {
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;

		// Repeated from onCreateView so that each call of onResumeFragment re-applies the
		// configured background colour.
		view.findViewById(R.id.poll_background).setBackgroundColor(Configuration.getInstance(getContext()).getBackgroundColor());

		Toolbar toolbar = view.findViewById(R.id.toolbar_poll);
		toolbar.setTitleTextColor(Configuration.getInstance(getContext()).getTextMenuColor());
		// The overflow icon, and the menu icon below, are tinted with SRC_ATOP, so the icon's
		// shape is kept and its pixels take the configured menu text colour.
		Drawable overflowIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_more_vert_white);
		overflowIcon.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), mode);
		toolbar.setOverflowIcon(overflowIcon);
		// The title goes through Html.fromHtml, so entities and tags in it are rendered rather
		// than shown as raw text.
		toolbar.setTitle(Html.fromHtml(title));
		// The toolbar becomes the activity's action bar, which is why the actionBar theming comes
		// after this call.
		torleRioActivity.setSupportActionBar(toolbar);

		ActionBar actionBar = torleRioActivity.getSupportActionBar();

		menuIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu);
		menuIcon.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), mode);

		actionBar.setHomeAsUpIndicator(menuIcon);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setBackgroundDrawable(new ColorDrawable(Configuration
				.getInstance(getActivity()).getMainColor()));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		TextView txtViewQuestion = view.findViewById(R.id.txt_poll_question);
		// The question is rendered from HTML, like the title.
		txtViewQuestion.setText(Html.fromHtml(page.pollQuestion));
		txtViewQuestion.setTextColor(Configuration.getInstance(getActivity()).getTextColor());
		txtViewAnswer = view.findViewById(R.id.txt_poll_answer);


		lytPollButtons = view.findViewById(R.id.lyt_poll_buttons);
		Button buttonYes = view.findViewById(R.id.btn_yes);
		Button buttonNo = view.findViewById(R.id.btn_no);
		buttonEdit = view.findViewById(R.id.btn_edit_answer);

		buttonYes.setTextColor(Configuration.getInstance(getActivity()).getTextMenuColor());
		// Yes and No both call sendPollAnswer, passing true or false; that value becomes the
		// string "true" or "false" in the request and in pollAnswer.
		buttonYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendPollAnswer(true);
			}
		});
		buttonNo.setTextColor(Configuration.getInstance(getActivity()).getTextMenuColor());
		buttonNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendPollAnswer(false);
			}
		});

		// A non-null pollAnswer means a vote is already stored, so the answer and the edit button
		// are shown. When it is null, only the Yes/No row is visible.
		if (page.pollAnswer != null) {
			showAnswer();
		} else {
			txtViewAnswer.setVisibility(View.GONE);
			buttonEdit.setVisibility(View.GONE);
			lytPollButtons.setVisibility(View.VISIBLE);
		}

		buttonEdit.setTextColor(Configuration.getInstance(getActivity()).getTextMenuColor());
		// Edit only switches the visible views back to the button row; the stored answer stays as
		// it is until a new vote succeeds.
		buttonEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtViewAnswer.setVisibility(View.GONE);
				lytPollButtons.setVisibility(View.VISIBLE);
				buttonEdit.setVisibility(View.GONE);
			}
		});

		super.onResumeFragment();
	}

	/**
	 * Hides the buttons and shows the answer. Boolean.valueOf is true only for "true", ignoring
	 * case, so any other stored string, such as "false" or "1", shows the No label.
	 */
	private void showAnswer() {
		lytPollButtons.setVisibility(View.GONE);
		txtViewAnswer.setVisibility(View.VISIBLE);
		buttonEdit.setVisibility(View.VISIBLE);
		txtViewAnswer.setTextColor(Configuration.getInstance(getContext()).getTextColor());
		if (Boolean.valueOf(page.pollAnswer)) {
			txtViewAnswer.setText(getString(R.string.oui));
		} else {
			txtViewAnswer.setText(getString(R.string.non));
		}
	}

	private void sendPollAnswer(final boolean answer) {
		if (!networkUtils.isNetworkAvailable(getContext())) {
			AndroidUtils.showSnackbar(view, getString(R.string.msg_poll_no_internet));
			return;
		}
		// A vote also needs a non-empty value under TORLERIO_FCM_TOKEN_KEY in the private TORLERIO
		// preferences. A missing key reads as "" and stops the vote with the same message as no
		// network.
		final SharedPreferences sharedPreferences = getContext().getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
		if (sharedPreferences.getString("TORLERIO_FCM_TOKEN_KEY", "").equals("")) {
			AndroidUtils.showSnackbar(view, getString(R.string.msg_poll_no_internet));
			return;
		}

		// The request runs on a new thread because Android forbids network calls on the main
		// thread.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> params = new HashMap<>();
				params.put("mobileKey", AppInfos.siteManagerMobileApiKey);
				// A logged-in user is identified by their token and named by toString(). Otherwise
				// a fixed anonymous name is sent, with the FCM_TOKEN preference as identity; if
				// that preference is missing, the literal string FCM_TOKEN is sent instead.
				if (AppInfos.torleRioUser != null) {
					params.put("identity", AppInfos.torleRioUser.token);
					params.put("userName", AppInfos.torleRioUser.toString());
				} else {
					params.put("userName", "Anonyme");
					params.put("identity",
							sharedPreferences.getString("FCM_TOKEN", "FCM_TOKEN"));
				}
				params.put("postId", String.valueOf(page.wpId));
				params.put("isYes", String.valueOf(answer));

				String[] result = WebServicesUtils.post("https://manager.vendor.example/mobileApi/iVoteThis", params);
				// result[0] holds the HTTP status as text; only "200" counts as success. For
				// example, a result starting with "200" records the vote, while "500" or a null
				// result takes the error branch.
				if (result != null && result[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
					Post oldPage = page;
					page.pollAnswer = String.valueOf(answer);
					// Storing the answer locally lets the pollAnswer check in onResumeFragment
					// show it when the page is reopened.
					DinoDatabaseUtils.getInstance(getContext()).updatePost(oldPage, page);

					// showAnswer changes views, so it is posted back to the UI thread instead of
					// running on this worker thread.
					torleRioActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAnswer();
						}
					});

				} else {
					// Any non-200 status or a null result shows the server error message.
					AndroidUtils.showSnackbar(view, getString(R.string.msg_poll_server_error));
				}
			}
		}).start();
	}

	@Override
	public void onPauseFragment() {
	}


	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns the same Post instance, including any answer a vote has set on it.
	 */
	public Post getPost() {
		return this.page;
	}

}
