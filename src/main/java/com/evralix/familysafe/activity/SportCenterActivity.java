/*
 * Shows one friend user's pedometer week: daily steps as a line chart, the week's move time as a
 * share of the week in a pie, and daily calories as columns, in a three-page pager with a header
 * total and digital-font fields for the selected day. Picking a day on the date slider, or pulling
 * to refresh, posts a delayed message to loadDataHandler, which loads the week that contains
 * lastSelectedDate. The local table is read first and shown at once; then the server is asked, and
 * its records are stored in the table and shown again. setViewByLoadResult rebuilds every shared
 * field (the weekly totals, pie shares and per-weekday arrays) and then rebuilds the pager pages
 * from them, while indicatorPosition keeps the shown page across rebuilds.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.GymViewPagerAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.DeviceHelper;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.db.table.PedometerDailyTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSPedometerDaily;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.ObjectUtil;
import com.evralix.familysafe.view.datetimeslider.SliderContainer;
import com.evralix.familysafe.view.pulltorefresh.PullToRefreshBase;
import com.evralix.familysafe.view.pulltorefresh.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.BubbleChartData;
import lecho.lib.hellocharts.model.BubbleValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.BubbleChartView;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PieChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SportCenterActivity extends BaseActivity {

	private Context cxt = null;			
	/**
	 * Weekday labels in Monday-to-Sunday order, so index 0 is Monday; this matches the index
	 * mapping in setViewByLoadResult.
	 */
	private String[] days;
	
	/**
	 * Day picked on the slider. Its week is what gets loaded, and its full-date string picks the
	 * record shown in the digital fields.
	 */
	private Calendar lastSelectedDate = Calendar.getInstance();
	/**
	 * Daily steps, index 0 Monday to 6 Sunday, drawn by the line chart. The line chart reads
	 * exactly seven entries.
	 */
	private double stackIndexVals1[] = new double[] { 0, 0, 0, 0, 0, 0, 0 };	
	/**
	 * Daily calories in the same weekday order, drawn by the column chart.
	 */
	private double stackIndexVals2[] = new double[] { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Pie shares: [move percent, rest percent], which sum to 100. getPieView and generatePieChart
	 * may raise a tiny move share to 1/99 in place.
	 */
	private double values[] = new double[] { 0, 100 };
	/**
	 * Weekly totals are reset and summed again on each load. The move total is in hours, rounded
	 * to two decimals.
	 */
	private int totalStepsOfWeek = 0;
	private double totalMoveOfWeek = 0.0;
	private int totalCalorieOfWeek = 0;
	/**
	 * Current pager page, 0 to 2. It is kept so a rebuilt pager reopens on the same page and the
	 * header keeps matching it.
	 */
	private int indicatorPosition = 0;
	
	/**
	 * Read from the launching intent. friendUserId selects whose data is loaded, and all three are
	 * passed on to GymUserInfoActivity.
	 */
	private String friendUserId, friendUserName, mobile;
	private PullToRefreshScrollView mPullToRefreshScrollView;	
	
	private TextView weeklyTotalTitleLeft, weeklyTotalTitleRight, weeklyTotalStepNoTv,
	stepNoTv, distanceNoTv, kcalNoTv, timeNoHourTv, timeNoMinTv, timeNoSecTv;
	private ImageView pageIndicator1, pageIndicator2, pageIndicator3;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	/**
	 * Built once by initXaxis and shared by every hellocharts chart as the bottom-axis labels at
	 * positions 0 to 6.
	 */
	private List<AxisValue> XaxisValues = new ArrayList<AxisValue>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sport_center);
		cxt = this;
		
        // Order matters: the chart builders reached from initView read XaxisValues, and loads read
        // friendUserId from initExtraData.
        initXaxis();
        initExtraData();
        initView();
	}

	/**
	 * initialize the X-axis values
	 */	
	private void initXaxis(){
		days = new String[]{getString(R.string.pedometer_monday), getString(R.string.pedometer_tuesday), 
				getString(R.string.pedometer_wednesday), getString(R.string.pedometer_thursday), 
				getString(R.string.pedometer_friday), getString(R.string.pedometer_saturday), 
				getString(R.string.pedometer_sunday)};						
        for (int i = 0; i < days.length; ++i) {
            XaxisValues.add(new AxisValue(i).setLabel(days[i]));
        }		
	}

	/**
	 * initialize the extra data that transmits to this activity
	 */	
	private void initExtraData(){
		Intent intent = this.getIntent(); 
		// getStringExtra returns null for a missing key, so absent extras leave the fields null.
		if(intent != null){
			friendUserId = intent.getStringExtra("FriendUserId");
			friendUserName= intent.getStringExtra("FriendUserName");
			mobile = intent.getStringExtra("Mobile");
		}		
	}
	
	/**
	 * initialize the view
	 */	
	private void initView(){
		TextView tvTitle = (TextView) findViewById(R.id.sport_center_tv_titlebar_title);
		tvTitle.setText(R.string.gym_title);
		// The left icon closes the screen and the right icon opens the user info screen; both go
		// through clickListener.
		findViewById(R.id.sport_center_titlebar_left_iv).setOnClickListener(clickListener);
		ImageView rightImage = (ImageView) this.findViewById(R.id.sport_center_titlebar_right_iv);
		rightImage.setImageResource(R.drawable.ic_arrow_down);
		this.findViewById(R.id.sport_center_titlebar_right_iv).setOnClickListener(clickListener); 
		
		// initialize the pulltorefresh 
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scrollview_in_sport);
		// A pull-to-refresh goes through the same delayed handler path as the slider. The spinner
		// is closed in the server callback.
		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView){
				refreshCurrentDateData();
			}
		});
		
		// initialize the date-slider bar
		initDateSlider();
		
		// initialize the other views
		weeklyTotalTitleLeft = (TextView)this.findViewById(R.id.gym_top_half_title_left);
		weeklyTotalStepNoTv = (TextView)this.findViewById(R.id.gym_top_half_title_num);
		weeklyTotalTitleRight = (TextView)this.findViewById(R.id.gym_top_half_title_right);
		stepNoTv = (TextView)this.findViewById(R.id.step_no);
		// Each call loads the font from assets again for its view.
		setTextViewFont(stepNoTv); 					
		distanceNoTv = (TextView)this.findViewById(R.id.distance_no);
		setTextViewFont(distanceNoTv);
		kcalNoTv = (TextView)this.findViewById(R.id.kcal_no);
		setTextViewFont(kcalNoTv);
		timeNoHourTv = (TextView)this.findViewById(R.id.exercise_time_no_hour);
		setTextViewFont(timeNoHourTv);
		timeNoMinTv = (TextView)this.findViewById(R.id.exercise_time_no_min);
		setTextViewFont(timeNoMinTv);
		timeNoSecTv = (TextView)this.findViewById(R.id.exercise_time_no_sec);
		setTextViewFont(timeNoSecTv);

		// The first build uses the all-zero arrays, so the charts show zeros until a load arrives.
		initViewPager();
	}

	/**
	 * initialize the viewpager
	 */	
	private void initViewPager(){
		// Null checks let later calls from setViewByLoadResult reuse the looked-up views. Only the
		// page views and the adapter are rebuilt.
		if(pageIndicator1 == null){
			pageIndicator1 = (ImageView) this.findViewById(R.id.gym_viewpager_indicator1);
		}
		if(pageIndicator2 == null){
			pageIndicator2 = (ImageView) this.findViewById(R.id.gym_viewpager_indicator2);
		}
		if(pageIndicator3 == null){
			pageIndicator3 = (ImageView) this.findViewById(R.id.gym_viewpager_indicator3);
		}		
		if(viewPager == null){
		    viewPager = (ViewPager)this.findViewById(R.id.gym_viewpager);			
		}		
		// Runs after the indicators are found, and also writes the header total for the kept page.
		refreshPageIndicators(indicatorPosition);

		// Chart views keep the data they were built with, so each load creates fresh pages from
		// the current arrays.
		pageViews = new ArrayList<View>();
		// add the chart views to  viewpager
		View view1 = getLineChartView(stackIndexVals1);
		// Page order (0 steps, 1 move pie, 2 calories) must match the cases in
		// refreshPageIndicators.
		View view2 = getPieView();
		View view3 = getColumnChartView(stackIndexVals2);
		pageViews.add(view1);
		pageViews.add(view2);
		pageViews.add(view3);

		viewPager.setAdapter(new GymViewPagerAdapter(pageViews));                
		// A new adapter starts at the first page; the shown page stays the one the header shows.
		viewPager.setCurrentItem(indicatorPosition, false);
		// Updates the indicators and the header when the user swipes to another page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){  
			public void onPageSelected(int arg0) {                                  
				refreshPageIndicators(arg0);            
			}        

			public void onPageScrolled(int arg0, float arg1, int arg2) {}              
			public void onPageScrollStateChanged(int arg0) {}   
		});		
	}

	/**
	 * refresh the indicators of the viewpager 
	 */
	private void refreshPageIndicators(int position){
		// All three dots are reset first, so only the chosen page's dot ends up focused.
		pageIndicator1.setBackgroundResource(R.drawable.gym_page_indicator);
		pageIndicator2.setBackgroundResource(R.drawable.gym_page_indicator);
		pageIndicator3.setBackgroundResource(R.drawable.gym_page_indicator);

		// A position outside 0 to 2 leaves every dot unfocused, the header text untouched and
		// indicatorPosition unchanged.
		switch (position) {
		case 0:  					 
			pageIndicator1.setBackgroundResource(R.drawable.gym_page_indicator_focused);
			weeklyTotalStepNoTv.setText(String.valueOf(totalStepsOfWeek));
			weeklyTotalTitleLeft.setText(R.string.gym_title_step_left);
			weeklyTotalTitleRight.setText(R.string.gym_title_step_right);
			indicatorPosition = 0;
			break;
		case 1:  					 
			pageIndicator2.setBackgroundResource(R.drawable.gym_page_indicator_focused);
			weeklyTotalTitleLeft.setText(R.string.gym_title_move_left);
			weeklyTotalTitleRight.setText(R.string.gym_title_move_right);
			// The move total is a double in hours, for example 8.4.
			weeklyTotalStepNoTv.setText(String.valueOf(totalMoveOfWeek)); 
			indicatorPosition = 1;
			break;
		case 2:  					 
			pageIndicator3.setBackgroundResource(R.drawable.gym_page_indicator_focused);
			weeklyTotalTitleLeft.setText(R.string.gym_title_calorie_left);
			weeklyTotalTitleRight.setText(R.string.gym_title_calorie_right);
			weeklyTotalStepNoTv.setText(String.valueOf(totalCalorieOfWeek));
			indicatorPosition = 2;
			break;			
		}
	}	

	/**
	 * generate the stack chart
	 */
	private View generateStackBarChart(double[] mStackIndexVals){
		// The Y maximum comes from getYValue, so the tallest bar reaches 80% of the axis. The X
		// range 0.5 to 7.5 leaves half a slot around the labeled positions 1 to 7.
		int mStackIndexYVal = getYValue(mStackIndexVals);
		List<double[]> values = new ArrayList<double[]>();                
		values.add(mStackIndexVals);       
		int[] colors = new int[] { Color.rgb(255, 122, 4)};     
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);                
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);               
		setChartSettings(renderer, "", "", "", 0.5, 7.5, 0,                 
				mStackIndexYVal, Color.GRAY, Color.LTGRAY);                
		renderer.setBackgroundColor(Color.WHITE);                
		renderer.setApplyBackgroundColor(true);                
		renderer.setMarginsColor(Color.WHITE);                
		renderer.setPanEnabled(false, false);                
		renderer.setBarSpacing(1);                
		renderer.setXLabels(1);               
		renderer.setYLabels(10);                
		renderer.setLabelsTextSize(22);                
		renderer.addXTextLabel(1, getString(R.string.pedometer_monday));                
		renderer.addXTextLabel(2, getString(R.string.pedometer_tuesday));              
		renderer.addXTextLabel(3, getString(R.string.pedometer_wednesday)); 
		renderer.addXTextLabel(4, getString(R.string.pedometer_thursday)); 
		renderer.addXTextLabel(5, getString(R.string.pedometer_friday)); 
		renderer.addXTextLabel(6, getString(R.string.pedometer_saturday)); 
		renderer.addXTextLabel(7, getString(R.string.pedometer_sunday)); 
		// With one color there is one series renderer. The loop turns on the value labels drawn
		// above the bars.
		int length = renderer.getSeriesRendererCount();                
		for (int i = 0; i < length; i++) {          
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer                  
					.getSeriesRendererAt(i);                        
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(18);
		}                          
		BarChart chart = new BarChart(buildBarDataset(mStackIndexVals),             
				renderer, BarChart.Type.STACKED);
		GraphicalView mView = new GraphicalView(this, chart);		
		mView.setBackgroundResource(R.color.bg_color);                
		return mView;
	}

	/**
	 * get the Y-axis value
	 */
	private int getYValue(double[] mStackIndexVals){
		// Starts from the first entry, so an empty array throws here. The result is the largest
		// value divided by 0.8, so the peak sits at 80% of the axis: a max of 4000 gives 5000, and
		// all zeros give 0.
		double mStackIndexYVal = mStackIndexVals[0];
		for(double val: mStackIndexVals){
			if(val>mStackIndexYVal)
				mStackIndexYVal = val;				
		} 
		DecimalFormat df = new DecimalFormat("0");//格式化小数 		
		// Pattern "0" rounds to a whole number, so 1001 / 0.8 = 1251.25 gives 1251.
		return Integer.parseInt(df.format(mStackIndexYVal/0.8)); 	
	}

	/**
	 * get line chart (for activity step)
	 */
	private View getLineChartView(double[] stackIndexVals1){
		boolean hasLabels = true;

		ValueShape shape = ValueShape.CIRCLE;
		boolean isFilled = false;
		boolean hasLabelsOnlyForSelected = false;
		boolean isCubic = false; 

		LineChartView mLineChartView = new LineChartView(this);
		// Automatic viewport calculation is off, so the fixed viewport below decides the visible
		// range.
		mLineChartView.setViewportCalculationEnabled(false);
		int mStackIndexYVal = getYValue(stackIndexVals1);
		Viewport v = new Viewport(mLineChartView.getMaximumViewport());		
		v.bottom = 0.F;
		// Adding 100 keeps a nonzero height when every day is zero. A max of 4000 gives a top of
		// 5000 + 100 = 5100.
		v.top = mStackIndexYVal+100;
		v.left = 0.F;
		// X from 0 to 6 fits the seven weekday points exactly.
		v.right = 6.F;
		mLineChartView.setMaximumViewport(v);
		mLineChartView.setCurrentViewport(v);		

		List<Line> lines = new ArrayList<Line>();
		List<PointValue> values = new ArrayList<PointValue>();
		// Reads exactly seven entries; a shorter array throws.
		for (int j = 0; j < 7; ++j) {
			values.add(new PointValue(j, (float)stackIndexVals1[j]));
		}

		Line line = new Line(values);
		line.setColor(Color.rgb(255, 122, 4));
		line.setShape(shape);
		line.setCubic(isCubic);
		line.setFilled(isFilled);
		line.setHasLabels(hasLabels);
		line.setHasLabelsOnlyForSelected(hasLabelsOnlyForSelected);
		line.setHasLines(true);
		line.setHasPoints(true);

		lines.add(line);

		LineChartData data = new LineChartData(lines);

		Axis axisX = new Axis();
		axisX.setValues(XaxisValues);
		Axis axisY = new Axis().setHasLines(true);			
		data.setAxisXBottom(axisX);
		data.setAxisYLeft(axisY);
		data.setBaseValue(Float.NEGATIVE_INFINITY);
		mLineChartView.setLineChartData(data);
		return mLineChartView;   
	}

	/**
	 * get bubble chart
	 */
	private View getBubbleChartView(){
		// Seven bubbles with random values from Math.random: y in [0, 100) and size in [0, 1000),
		// each with a color from ChartUtils.pickColor.
		BubbleChartView bubbleChart = new BubbleChartView(this);
		List<BubbleValue> values = new ArrayList<BubbleValue>();
		for (int i = 0; i < 7; ++i) {
			BubbleValue value = new BubbleValue(i, (float) Math.random() * 100, (float) Math.random()*1000);
			value.setColor(ChartUtils.pickColor());
			value.setShape(ValueShape.CIRCLE);
			values.add(value);
		}

		BubbleChartData data = new BubbleChartData(values);
		data.setHasLabels(false);
		data.setHasLabelsOnlyForSelected(false);

		Axis axisX = new Axis();
		axisX.setValues(XaxisValues);
		Axis axisY = new Axis().setHasLines(true);
		data.setAxisXBottom(axisX);
		data.setAxisYLeft(axisY);

		bubbleChart.setBubbleChartData(data);        
		return bubbleChart;
	}

	/**
	 * get column chart
	 */
	private View getColumnChartView(double[] stackIndexVals){
		ColumnChartView mColumnChartView = new ColumnChartView(this);		

		int numColumns = 7;
		List<Column> columns = new ArrayList<Column>();
		List<SubcolumnValue> values;
		// One column per weekday, each with a single subcolumn. Its value label shows only while
		// that column is selected.
		for (int i = 0; i < numColumns; ++i) {

			values = new ArrayList<SubcolumnValue>();
			values.add(new SubcolumnValue((float)stackIndexVals[i], Color.rgb(255, 122, 4)));

			Column column = new Column(values);
			column.setHasLabels(true);
			column.setHasLabelsOnlyForSelected(true);				
			columns.add(column);
		}

		ColumnChartData columnData = new ColumnChartData(columns);

		Axis axisX = new Axis();
		axisX.setValues(XaxisValues);			
		Axis axisY = new Axis().setHasLines(true);
		columnData.setAxisXBottom(axisX);
		columnData.setAxisYLeft(axisY);

		mColumnChartView.setColumnChartData(columnData);

		return mColumnChartView;        
	}

	/**
	 * get pie view
	 */
	private View getPieView(){
		PieChartView mPieChartView = new PieChartView(this);

		// A week with some move time whose rounded share is 0, or a share between 0 and 1, is
		// drawn as 1/99 so the slice stays visible. For example, 0.5 hours gives 0.5/168*100 ≈
		// 0.30, which becomes 1 and 99. The change is written into the shared values field.
		if (((totalMoveOfWeek > 0) && 0 == values[0]) || ((values[0] > 0) && (values[0] < 1))) {
			values[0] = 1.0;
			values[1] = 99;
		}
		List<SliceValue> pievalues = new ArrayList<SliceValue>();
		SliceValue sliceValue0 = new SliceValue((float)values[0],Color.rgb(255, 122, 4));
		pievalues.add(sliceValue0);
		SliceValue sliceValue1 = new SliceValue((float)values[1],ChartUtils.COLOR_VIOLET);
		pievalues.add(sliceValue1);

		PieChartData chartData = new PieChartData(pievalues);
		chartData.setHasLabels(true);
		chartData.setHasLabelsOnlyForSelected(false);
		chartData.setHasLabelsOutside(true);
		chartData.setHasCenterCircle(false);
		
		mPieChartView.setPieChartData(chartData);

		return mPieChartView;
	}
	/**
	 * On a slice selection, shows a short toast with the slice value's text. Deselection does
	 * nothing.
	 */
	private class ValueTouchListener implements PieChartOnValueSelectListener {

		@Override
		public void onValueSelected(int arcIndex, SliceValue value) {
			Toast.makeText(SportCenterActivity.this, "Selected: " + value, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onValueDeselected() {
		}

	}
	
/***************************************************日期选择器**********************************************************/	
	/**
	 * initialize the slider container
	 */	
	private void initDateSlider() {
		Calendar mInitialTime = Calendar.getInstance();        
		Calendar minTime = Calendar.getInstance();
		// The slider spans three months back and three months ahead of now.
		minTime.add(Calendar.MONTH, -3);
		Calendar maxTime = Calendar.getInstance();
		maxTime.add(Calendar.MONTH, 3);

		SliderContainer mContainer = (SliderContainer) findViewById(R.id.dateSliderContainer);
		mContainer.setOnTimeChangeListener(onTimeChangeListener);
		// An interval of 24*60 minutes makes the slider step one day at a time.
		mContainer.setMinuteInterval(24*60);
		mContainer.setTime(mInitialTime);
		if (minTime != null) {
			mContainer.setMinTime(minTime);
		}
		if (maxTime != null) {
			mContainer.setMaxTime(maxTime);
		}		
	}

	/**
	 * The listener for the sliderContainer
	 */       
	private SliderContainer.OnTimeChangeListener onTimeChangeListener = new SliderContainer.OnTimeChangeListener() {            
		@Override            
		public void onTimeChange(Calendar time) {                
			Logger.d("Time: " + time.toString());
			String selectedDateStr = DateUtil.dateToStringFull(time.getTime());
			String lastSelectedDateStr = DateUtil.dateToStringFull(lastSelectedDate.getTime());
			
			if(lastSelectedDateStr == null){
				lastSelectedDate = time;
			}else{								
				if(selectedDateStr != null && lastSelectedDateStr != null){

					if(!selectedDateStr.equalsIgnoreCase(lastSelectedDateStr)){
						lastSelectedDate = time;						
					}
				}	
			}
			loadDataHandler.removeMessages(0);
			loadDataHandler.sendEmptyMessageDelayed(0, 600);			
		}        
	};	
	
	/**
	 * Created during construction on the main thread, so messages run there and views can be
	 * touched. lastSelectedDate is read when the message is handled, not when it is posted.
	 */
	Handler loadDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			loadPedometerData(lastSelectedDate.getTime());
		}		
	};
/***************************************************方法区***************************************************************/	
	/**
	 * refresh the data of current date
	 */	
	private void refreshCurrentDateData(){	
		// Uses the same what value 0 as the slider, so a refresh and a slide that come close
		// together collapse into one load of the selected week.
		loadDataHandler.removeMessages(0);
		loadDataHandler.sendEmptyMessageDelayed(0, 600);			
	}
	
	/**
	 * set the textview field to the digital-font style
	 */	
	private void setTextViewFont(TextView view){
		Typeface tf = Typeface.createFromAsset(getAssets(), "font/digitalfont.ttf");  
		view.setTypeface(tf);
	}
	
	/**
	 * load pedometer data
	 */	
	private void loadPedometerData(Date date){ 
		// The week start comes from DateUtil. The table is read first for an immediate display, so
		// setViewByLoadResult can run twice for one load, and the later call replaces the earlier
		// one.
		Date startDate = DateUtil.getFirstDayOfWeek(date);
		// first, get the result from local db
		List<FSPedometerDaily> dbResult = DeviceHelper.getPedometerDataFromDB(friendUserId, startDate, 7);
		setViewByLoadResult(dbResult);
		// then, load data from server
		loadPedometerDataFromServer2(startDate);
	}
	
	/**
	 * load the pedometer data from server
	 */
	private void loadPedometerDataFromServer2(Date startDate){
		// Requests seven days from the week start for friendUserId.
		FSService.getStepData(this, friendUserId, startDate, 7, new HttpResultCallback(this){
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray){				
				// Code 3 only closes the refresh spinner; code 0 parses the reply; other codes are
				// ignored.
				if(msgCode == 3){					
					if(mPullToRefreshScrollView != null){
						mPullToRefreshScrollView.onRefreshComplete();
					}					
				}else if(msgCode == 0){				
					int status = FSService.getReturnValue(resultStringArray);			
					// Only status 1 is handled. It yields the list of daily maps.
					switch(status){
					case 1:
					{
						List<FSPedometerDaily> dailyDataList = new ArrayList<FSPedometerDaily>();
						List<Map<String, String>> dailyList = FSService.getReturnList(resultStringArray);			    				
						for (Map<String, String> dailyMap : dailyList) {							
							FSPedometerDaily daily = new FSPedometerDaily();
							// Fields are filled from the map. uid is the signed-in user and fid
							// the friend, so the record is stored under that pair and later table
							// reads return it.
							ObjectUtil.getObjectFromMap(daily, dailyMap);
							daily.setUid(App.getCurrentUserId());
							daily.setFid(friendUserId);
							dailyDataList.add(daily);
	    					PedometerDailyTable.addRecord(daily); // insert into the local db
	    				}       					
						// The view is rebuilt from the server list alone, not merged with the
						// earlier table result.
						setViewByLoadResult(dailyDataList);
					}
	    				break;
	    			default:
	    				break;
	    			}		    			
	    		}
			}
		});
	}
	
	/**
	 * set the views by the load result
	 */
	synchronized private void setViewByLoadResult(List<FSPedometerDaily> result){
		// Synchronized on the activity. A null list leaves the screen unchanged. Any exception,
		// such as a non-numeric step or a move string without ":", stops the update at that point
		// and is printed.
		if(result != null){
			try {				
				FSPedometerDaily displayDaily = null;
				// Records are matched by comparing their startDate text with this string, so both
				// must use the same format.
				String lastSelectedDayStr = DateUtil.dateToStringFull(lastSelectedDate.getTime());
				
				totalStepsOfWeek = 0;
				totalMoveOfWeek = 0.0;
				totalCalorieOfWeek = 0;
				// Totals and shares are reset so that reloading the same week does not add to the
				// old sums.
				values = new double[] {0, 100};     
				for(FSPedometerDaily daily : result){
					int dailyStep = Integer.valueOf(daily.getStep());
					String dailyMoveDurationStr = daily.getMove();
					// The move value is "H:M:S". Only hours and minutes count: "1:30:00" gives 1.5
					// hours.
					String[] moveDurationHMS = dailyMoveDurationStr.split(":");
					int moveDurationHours = Integer.valueOf(moveDurationHMS[0]);
					int moveDurationMins = Integer.valueOf(moveDurationHMS[1]);					
					double dailyMoveDuration = moveDurationHours + ((double)moveDurationMins/60);
					int dailyCalorie = Integer.valueOf(daily.getCalorie());
					
					// generate weekly total data							
					totalStepsOfWeek = totalStepsOfWeek + dailyStep;
					totalMoveOfWeek = totalMoveOfWeek + dailyMoveDuration;
					totalCalorieOfWeek = totalCalorieOfWeek + dailyCalorie;							
					
					String dailyStr = daily.getStartDate();
					
					if(lastSelectedDayStr != null && dailyStr != null){
						// If several records match the selected day, the last one wins.
						if(dailyStr.equalsIgnoreCase(lastSelectedDayStr)){
							displayDaily = daily;
						}
					}	
				}
				// "#.00" drops the leading zero, so a total of 0 formats as ".00", which
				// Double.valueOf still reads as 0.0. The separator is '.' in every locale, as
				// Double.valueOf expects.
				DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
				totalMoveOfWeek = Double.valueOf(df.format(totalMoveOfWeek));
				// The weekly move time as a percentage of the 168 hours of a week, kept to two
				// decimals, so 8.4 hours gives 5.0. getPieView then raises any share between 0
				// and 1 to a visible slice.
				double movePercentWeekly = Double.valueOf(df.format(totalMoveOfWeek/168*100));
				// The two shares always sum to 100: 5.0 and 95.0 for 8.4 hours.
				values[0] = movePercentWeekly; 
		        values[1] = 100-movePercentWeekly;
		        
		        // Shows the new total for the page currently open.
		        refreshPageIndicators(indicatorPosition);
		        
		        // refresh data of the charts
		        stackIndexVals1 = new double[]{0, 0, 0, 0, 0, 0, 0};
		        stackIndexVals2 = new double[]{0, 0, 0, 0, 0, 0, 0};
		        for(FSPedometerDaily daily : result){		        	
		        	int dailyStep = Integer.valueOf(daily.getStep());	
		        	int dailyCalorie = Integer.valueOf(daily.getCalorie());
			        Date dailyDate = DateUtil.parseFullDateTime(daily.getStartDate());
			        Calendar dailyCal = Calendar.getInstance();
			        dailyCal.setTime(dailyDate);							        
			        // Calendar numbers Sunday as 1 and Monday to Saturday as 2 to 7, so
			        // dayOfWeek-2 maps Monday to 0 and Saturday to 5, and Sunday is put at 6. Two
			        // records on the same weekday leave the later one.
			        int dayOfWeek = dailyCal.get(Calendar.DAY_OF_WEEK);
			        if(Calendar.SUNDAY == dayOfWeek){
				        stackIndexVals1[6] =  dailyStep;
			        }else{
				        stackIndexVals1[dayOfWeek-2] =  dailyStep;
			        }
			        
			        if(Calendar.SUNDAY == dayOfWeek){
				        stackIndexVals2[6] =  dailyCalorie;
			        }else{
				        stackIndexVals2[dayOfWeek-2] =  dailyCalorie;
			        }			        
		        }					
				// re-generate the charts
				initViewPager();		        
		        
				// set the Digital Font TextViews
				if(displayDaily != null){
					String moveDurationStr = displayDaily.getMove();
					String[] moveDurationHMS = moveDurationStr.split(":");
					String distanceStr = displayDaily.getDistance();
					int moveDurationHours = Integer.valueOf(moveDurationHMS[0]);
					int moveDurationMins = Integer.valueOf(moveDurationHMS[1]);
					// Distance must be an integer string. It is divided by 1000, so "2500" shows
					// as 2.5.
					double distance = (double)Integer.valueOf(distanceStr)/1000;
					double moveDuration = (double)moveDurationHours + ((double)moveDurationMins/60);
					double speed = distance/moveDuration;
					
					stepNoTv.setText(displayDaily.getStep());
					distanceNoTv.setText(String.valueOf(distance));
					kcalNoTv.setText(displayDaily.getCalorie());
					// The time is shown from the raw H, M and S parts, each followed by its
					// separator.
					timeNoHourTv.setText(moveDurationHMS[0]+":");
					timeNoMinTv.setText(moveDurationHMS[1]+":");
					timeNoSecTv.setText(moveDurationHMS[2]);
				}else{
					// Reached when no record matches the selected day. It clears the digital
					// fields; the weekly header then shows the week's total again.
					resetParameters();
					refreshPageIndicators(indicatorPosition);
				}		
				Logger.d("getStepData Result: " + result.toString());		
			} catch (Exception e) {
				e.printStackTrace();
			} 	
		}
	}
	
	/**
	 * reset the views
	 */
	private void resetParameters(){
		// Placeholder zeros, with the time split across three fields as "00:", "00:", "00".
		weeklyTotalStepNoTv.setText("0");
		stepNoTv.setText("0");
		distanceNoTv.setText("0");
		kcalNoTv.setText("0");
		timeNoHourTv.setText("00:");
		timeNoMinTv.setText("00:");
		timeNoSecTv.setText("00");
	}

/*************************************************统计图************************************************************/
	/**
	 * DP value to PX
	 */
	public int Dp2Px(Context context, float dp){
	        // Scales by screen density and adds 0.5 before truncating, which rounds positive
	        // values: 86 dp at density 2.75 gives 236.5 + 0.5 = 237 px.
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * PX value to DP
	 */
	public int Px2Dp(Context context, float px){
	       // The inverse rounding: 237 px at density 2.75 gives about 86.18 + 0.5, which truncates
	       // to 86 dp.
	       final float scale = context.getResources().getDisplayMetrics().density;
	       return (int) (px / scale + 0.5f);
	}
	
	/**
	 * gererate pie chart 
	 */	
	private View generatePieChart(){		
		// Builds the achartengine version of the move pie. Any exception, including a failed
		// checkParameters, is swallowed and null is returned.
		GraphicalView mView = null;                
		int[] colors = new int[] { Color.rgb(255, 122, 4), Color.LTGRAY };                
		DefaultRenderer renderer = buildCategoryRenderer(colors);            
		renderer.setChartTitleTextSize(20);                
		renderer.setDisplayValues(true);          
		renderer.setPanEnabled(false);                
		renderer.setShowLabels(true);               
		renderer.setInScroll(false);            
		renderer.setScale((float) 1);                 
		// Applies the same 1/99 rule as getPieView, in place on the shared values field.
		if (((totalMoveOfWeek > 0) && 0 == values[0]) || ((values[0] > 0) && (values[0] < 1))) {
			values[0] = 1.0;
			values[1] = 99;
		}
		CategorySeries dataset = buildCategoryDataset("Project budget", values);        
		// 86 dp becomes the pie's center Y in pixels via Dp2Px; center X is half the screen width.
		int dpNum = 70+16;
		try {
			checkParameters(dataset, renderer);
			PieChart chart = new PieChart(dataset, renderer);                   
			// calculating the piechart's center X,Y
			int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
			chart.setCenterX(screenWidth/2);
			chart.setCenterY(Dp2Px(this, dpNum));
			mView = new GraphicalView(this, chart);
			mView.setBackgroundResource(R.color.bg_color); 
			
		} catch (Exception e) {}        
		return mView ;              
	}                
	/**
	 * Adds one series renderer per color, in order, so the colors pair with the categories by
	 * position. Two colors against two categories passes checkParameters.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {                
		DefaultRenderer renderer = new DefaultRenderer();               
		renderer.setLabelsTextSize(15);                
		renderer.setLegendTextSize(15);                
		int[] margins = {20,30,15,0};
		renderer.setMargins(margins);                
		for (int color : colors) {                  
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);                        
			renderer.addSeriesRenderer(r);                 
		}                 
		return renderer;           
	}         
	/**
	 * Throws IllegalArgumentException when either argument is null or the category count differs
	 * from the renderer count.
	 */
	private static void checkParameters(CategorySeries dataset, DefaultRenderer renderer) {       
		if (dataset == null || renderer == null
				|| dataset.getItemCount() != renderer.getSeriesRendererCount()) {             
			throw new IllegalArgumentException(             
					"Dataset and renderer should be not null and the dataset number of items"              
							+ " should be equal to the number of series renderers");      
		}    
	}  
	/**
	 * Adds one XY series renderer per color, in the given order.
	 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {                
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();               
		renderer.setAxisTitleTextSize(16);                
		renderer.setChartTitleTextSize(20);                
		renderer.setLabelsTextSize(15);                
		renderer.setLegendTextSize(15);                
		int length = colors.length;                 
		for (int i = 0; i < length; i++) {                        
			XYSeriesRenderer r = new XYSeriesRenderer();                        
			r.setColor(colors[i]);                        
			renderer.addSeriesRenderer(r);                
		}                
		return renderer;            
	}                 
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,                
			String title, String xTitle, String yTitle, double xMin,                
			double xMax, double yMin, double yMax, int axesColor,                
			int labelsColor) {                
		renderer.setChartTitle(title);                
		renderer.setXTitle(xTitle);                
		renderer.setYTitle(yTitle);                
		renderer.setXAxisMin(xMin);                
		renderer.setXAxisMax(xMax);                
		renderer.setYAxisMin(yMin);                
		renderer.setYAxisMax(yMax);                
		renderer.setAxesColor(axesColor);                
		renderer.setLabelsColor(labelsColor);           
	}               
	/**
	 * Puts every value into one unnamed category series and converts it to a single XY series for
	 * the bar chart.
	 */
	protected XYMultipleSeriesDataset buildBarDataset(double[] values) {                
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();              
		CategorySeries series = new CategorySeries("");               
		for (double value : values) {                      
			series.add(value);               
		}                
		dataset.addSeries(series.toXYSeries());                
		return dataset;           
	}               
	/**
	 * Reads only values[0] and values[1], labeled as the week's move and rest shares.
	 */
	protected CategorySeries buildCategoryDataset(String title, double[] values) {              
		CategorySeries series = new CategorySeries(title);              
		series.add(getString(R.string.weekly_move_time_percent), values[0]);               
		series.add(getString(R.string.weekly_rest_time_percent), values[1]);              
		return series;       
	}
/***************************************************点击事件***********************************************************/	
	View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			switch (viewId) {
			case R.id.sport_center_titlebar_left_iv:
				finish();
				break;		
			case R.id.sport_center_titlebar_right_iv: //点击更多按钮
				if(friendUserId != null && !TextUtils.isEmpty(friendUserId)){
					Intent intent = new Intent(SportCenterActivity.this, GymUserInfoActivity.class);
					intent.putExtra("FriendUserId", friendUserId);
					intent.putExtra("FriendUserName", friendUserName);
					intent.putExtra("Mobile", mobile);
					startActivity(intent);
				}				
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session pause and resume are paired with the activity's own lifecycle
		// calls.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
