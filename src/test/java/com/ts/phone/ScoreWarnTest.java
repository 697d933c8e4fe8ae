package com.ts.phone;

import static com.ts.phone.ExamArrangeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.ts.phone.activity.ExamWarnList;
import com.ts.phone.activity.ScoreDetailActivity;
import com.ts.phone.activity.StuExamWarn;

/** Score warnings: a class's warnings (teacher) and a student's rank chart with the score pie. */
public class ScoreWarnTest extends AppTestBase {

	@Test
	public void teacherSeesTheLatestExamsWarnings() {
		loginAs("t1001");
		Activity a = Robolectric.buildActivity(ExamWarnList.class,
				new Intent(MyApplication.getInstance(), ExamWarnList.class).putExtra("cl_id", "101")).setup().get();
		View decor = a.getWindow().getDecorView();
		// The last exam line becomes visible only after the warnings have loaded.
		waitUntil(() -> a.findViewById(R.id.last_exam).getVisibility() == View.VISIBLE);
		assertEquals("最近一次考试：2025-2026学年第一学期期中考试", text(decor, R.id.last_exam));
		TableLayout table = (TableLayout) a.findViewById(R.id.examwarn_content);
		// One header row plus one row per student.
		assertEquals(4, table.getChildCount());
		// grade ranks 月考 -> 期中: 张小明 1 -> 4, 李小红 2 -> 3, 王小刚 3 -> 2
		String[] expected = { "20250101 张小明 严重预警 -3", "20250102 李小红 轻微预警 -1", "20250103 王小刚 正常 +1" };
		for (int i = 0; i < 3; i++) {
			// i + 1 skips the header row.
			TableRow row = (TableRow) table.getChildAt(i + 1);
			StringBuilder got = new StringBuilder();
			for (int j = 0; j < 4; j++) {
				got.append(j == 0 ? "" : " ").append(((TextView) row.getChildAt(j)).getText());
			}
			// The last column is the rank change, earlier minus latest: 1 - 4 gives -3.
			assertEquals(expected[i], got.toString());
		}
	}

	@Test
	public void studentChartsGradeRanksAndOpensTheScorePie() {
		loginAs("s20250101");
		Activity a = Robolectric.buildActivity(StuExamWarn.class).setup().get();
		BarChart chart = (BarChart) a.findViewById(R.id.chart1);
		waitUntil(() -> chart.getData() != null);
		assertEquals(Arrays.asList("月考", "期中考试"), chart.getData().getXVals());
		BarDataSet bars = chart.getData().getDataSetByIndex(0);
		// Bars are the student's grade ranks per exam: 1 in the monthly exam, 4 in the midterm.
		assertEquals(1f, bars.getYVals().get(0).getVal(), 0f);
		assertEquals(4f, bars.getYVals().get(1).getVal(), 0f);

		// Highlighting bar 1, the midterm, opens that exam's score detail.
		chart.highlightValue(1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("期中考试", detail.getStringExtra("e_name"));
		// The class rank travels as a string, while e_id travels as an int.
		assertEquals("3", detail.getStringExtra("cl_rank"));
		assertEquals(2, detail.getIntExtra("e_id", 0));
		Activity d = Robolectric.buildActivity(ScoreDetailActivity.class, detail).setup().get();
		PieChart pie = (PieChart) d.findViewById(R.id.chart1);
		waitUntil(() -> pie.getData() != null);
		assertEquals(Arrays.asList("语文", "数学", "英语"), pie.getData().getXVals());
		PieDataSet slices = pie.getData().getDataSetByIndex(0);
		// The slices are the subject scores 80, 75 and 90, in the order of the x labels.
		assertEquals(80f, slices.getYVals().get(0).getVal(), 0f);
		assertEquals(75f, slices.getYVals().get(1).getVal(), 0f);
		assertEquals(90f, slices.getYVals().get(2).getVal(), 0f);

		// a semester with no exams: no bar of the last one stays to be tapped
		((Spinner) a.findViewById(R.id.exam_semester_sp)).setSelection(1);
		// The looper is run so the spinner's selection listener fires before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		// The chart data is cleared, so the earlier exam's bar can no longer be tapped.
		assertNull(chart.getData());
	}
}
