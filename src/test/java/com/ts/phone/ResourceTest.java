package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.activity.AddContentActivity;
import com.ts.phone.activity.TrDetailActivity;
import com.ts.phone.activity.WeikeDetailActivity;
import com.ts.phone.fragment.NetworkResourceFragment;
import com.ts.phone.fragment.ResourceFragment;
import com.ts.phone.util.ConstantData;

/** ResourceFragment hosted as MainActivity hosts its tabs: ActionBar custom view top_center_bar, fragment added with its title as tag. */
public class ResourceTest extends AppTestBase {

	/** Names of the list's rows (the adapter also counts the pull header and footer). */
	private static String names(ListView lv, String key) {
		StringBuilder sb = new StringBuilder();
		// Position 0 is the pull header and the last position is the footer, so only the rows
		// between them are read; a count of 5 gives three names.
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			sb.append(((Map<?, ?>) lv.getAdapter().getItem(i)).get(key)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void studentFiltersOpensEvaluatesResourceThenPlaysMicroCourse() {
		loginAs("s20250101");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		host.getActionBar().setCustomView(R.layout.top_center_bar);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ResourceFragment(), "资源")
				.commitNow();
		// The subject picker exists only once the fragment's view is built, so the list is looked
		// up after this wait.
		waitUntil(() -> host.findViewById(R.id.my_subject_sp) != null);
		ListView list = ((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// 5 means three resources plus the pull header and footer.
		waitUntil(() -> list.getAdapter().getCount() == 5);
		assertEquals("一元一次方程;有理数的加法;春（朱自清）;", names(list, "tr_name"));
		((Spinner) host.findViewById(R.id.my_subject_sp)).setSelection(2, false); // 数学
		// After picking the subject, 4 means the two maths resources plus header and footer.
		waitUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("一元一次方程;有理数的加法;", names(list, "tr_name"));

		// Position 1 is the first resource, because position 0 is the pull header.
		list.performItemClick(null, 1, 0);
		TrDetailActivity detail = Robolectric.buildActivity(TrDetailActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("一元一次方程", ((TextView) detail.findViewById(R.id.tr_name)).getText().toString());
		detail.findViewById(R.id.tr_comment).performClick();
		// The evaluation screen is started for a result, so its intent comes from the for-result
		// queue.
		Intent evaluate = shadowOf(detail).getNextStartedActivityForResult().intent;
		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class, evaluate).setup().get();
		((EditText) add.findViewById(R.id.et_content)).setText("讲解清楚，例题很好");
		add.getActionBar().getCustomView().findViewById(R.id.addBtn).performClick();
		// Saving is asynchronous and the screen finishes after the save, so the database is
		// checked only after this.
		waitUntil(add::isFinishing);
		// The row must carry resource 1 and the logged-in student's type and id.
		assertFalse(server.query("SELECT * FROM tr_evaluation WHERE tr_id = 1 AND userType = 2 AND myId = 2001"
				+ " AND content = '讲解清楚，例题很好'").isEmpty());

		// The micro-course button swaps the fragment, so the lambda looks up pull_refresh_list
		// again on each poll instead of reusing the old list.
		host.getActionBar().getCustomView().findViewById(R.id.weike_btn).performClick();
		waitUntil(() -> {
			View weike = host.findViewById(R.id.pull_refresh_list);
			return weike != null && names(((PullToRefreshListView) weike).getRefreshableView(), "mc_name")
					.equals("解一元一次方程;数轴与相反数;");
		});
		((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list)).getRefreshableView()
				.performItemClick(null, 1, 0);
		WeikeDetailActivity play = Robolectric.buildActivity(WeikeDetailActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		// The player puts its WebView as the first child of the content view.
		WebView web = (WebView) ((ViewGroup) play.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(ConstantData.WEBPLAT_URL + "weike/1.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void webResourcesOpenInTheBrowserForTheirUsersOnly() {
		loginAs("s20250101");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		host.getActionBar().setCustomView(R.layout.top_center_bar);
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new NetworkResourceFragment(), "网络资源").commitNow();
		ListView banners = (ListView) host.findViewById(R.id.resource_frament_lv);
		// Banner 0 is for teachers only, so a student gets a toast and no activity is started.
		banners.performItemClick(null, 0, 0);
		assertEquals("本资源暂时只针对教师访问", ShadowToast.getTextOfLatestToast());
		banners.performItemClick(null, 1, 0);
		Intent browse = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// Banner 1 opens the browser with the student's id and user type in the query.
		assertEquals(ConstantData.UPLOAD_IMAGE_URL + "exue.html?userMyId=2001&userType=2", browse.getDataString());
	}
}
