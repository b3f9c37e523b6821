/*
 * Collects location fixes within one merge radius into a single stop shown to the user. With a
 * positive scope, addMergedLocation appends a fix and recomputes the representative Location,
 * DateScope, StayTime and MergeAccuracy from the whole MergedHistoryList. With a scope of 0 or
 * less, it sets them from the one fix instead. getAverageTemp and getAverageHumi average sensor
 * readings over the list and fall back to Location when the list is null or empty.
 * MergedHistoryList is re-sorted in place on each positive-scope add, so its order changes between
 * calls.
 */
package com.evralix.familysafe.model;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.SortListUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MergedLocation implements Serializable {
	private static final long serialVersionUID = 1L;
	private FSLocation Location;//合并后用于展示的点
	private Date DateScope;//当天的停留时间点，用于在页面可以快速查找
	private List<FSLocation> MergedHistoryList = new ArrayList<FSLocation>();//在规定半径内的历史点
	private String StayTime;//停留时间
	private int MergeAccuracy;//合并半径

	public FSLocation getLocation() {
		return Location;
	}

	public void setLocation(FSLocation location) {
		Location = location;
	}

	public Date getDateScope() {
		return DateScope;
	}

	public void setDateScope(Date dateScope) {
		DateScope = dateScope;
	}

	public String getStayTime() {
		return StayTime;
	}

	public void setStayTime(String stayTime) {
		StayTime = stayTime;
	}

	public List<FSLocation> getMergedHistoryList() {
		return MergedHistoryList;
	}

	public void setMergedHistoryList(List<FSLocation> mergedHistoryList) {
		MergedHistoryList = mergedHistoryList;
	}

	public int getMergeAccuracy() {
		return MergeAccuracy;
	}

	public void setMergeAccuracy(int mergeAccuracy) {
		MergeAccuracy = mergeAccuracy;
	}

	// 添加 合并位置点
	public void addMergedLocation(int mergeScope, FSLocation fsLocation) {
		// Each positive-scope call sorts the full list twice: first by Accuracy ascending to
		// choose Location, then by CheckInTime descending to derive the time range. Every fix
		// needs a non-null CheckInTime and UpdateTime, or getTime() throws.
		if (mergeScope > 0) {
			MergedHistoryList.add(fsLocation);
			// Accuracy升序排列
			SortListUtil.sort(MergedHistoryList, "Accuracy", "asc");
			List<CompareLocation> tmpList =new ArrayList<CompareLocation>() ;
			for(int i=0;i<MergedHistoryList.size();i++){
				FSLocation mLocation=MergedHistoryList.get(i);
				// Only fixes with Accuracy of 200 or less compete on stay length; with stays of 5
				// and 20 minutes the 20-minute fix wins. If none qualifies, index 0 of the
				// Accuracy-ascending list, the one with the lowest Accuracy value, is used.
				if(mLocation.getAccuracy()<=200){
					CompareLocation mCompareLocation=new CompareLocation();
					mCompareLocation.setLocation(mLocation);
					mCompareLocation.setStaytime(mLocation.getUpdateTime().getTime()-mLocation.getCheckInTime().getTime());
					tmpList.add(mCompareLocation);
				}
			}
            if (tmpList.size()>0){
                SortListUtil.sort(tmpList,"staytime","desc");
                setLocation(tmpList.get(0).getLocation());
            } else {
                setLocation(MergedHistoryList.get(0));
            }

			// Date降序排列
			SortListUtil.sort(MergedHistoryList, "CheckInTime", "desc");
            // After the descending sort, index 0 holds the latest check-in and the last index the
            // earliest. So DateScope is the earliest check-in, and StayTime spans from that
            // check-in to the UpdateTime of the latest-checked-in fix.
            FSLocation firstLocation = MergedHistoryList.get(0);
			FSLocation lastLocation = MergedHistoryList.get(MergedHistoryList.size() - 1);
			setMergeAccuracy(mergeScope);
			setDateScope(lastLocation.getCheckInTime());
			setStayTime(DateUtil.computeStayTime(App.getInstance().getApplicationContext(), firstLocation.getUpdateTime(), lastLocation.getCheckInTime()));
		} else {
			// With a mergeScope of 0 or less the list is left untouched and the fix's own Accuracy
			// becomes MergeAccuracy; entries added earlier still feed the averages.
			setLocation(fsLocation);
			setMergeAccuracy(fsLocation.getAccuracy());
			setDateScope(fsLocation.getCheckInTime());
			setStayTime(DateUtil.computeStayTime(App.getInstance().getApplicationContext(), fsLocation.getUpdateTime(), fsLocation.getCheckInTime()));
		}
	}

	/**
	 * Pairs a fix with its stay in milliseconds so the candidates can be ordered by stay length.
	 */
	class CompareLocation{
		private FSLocation location;//合并后用于展示的点
		private Long staytime;//停留时长（毫秒）

		public FSLocation getLocation() {
			return location;
		}

		public void setLocation(FSLocation location) {
			this.location = location;
		}

		public Long getStaytime() {
			return staytime;
		}

		public void setStaytime(Long staytime) {
			this.staytime = staytime;
		}
	}

	public double getAverageTemp(){
		double averageTemp=0;
		double tempDouble=0;
		int tempCount=0;
		if (MergedHistoryList!=null&&MergedHistoryList.size()>0){
			for (FSLocation fsLocation:MergedHistoryList) {
				tempDouble= fsLocation.getTemp();
				// Readings below -299 are left out of the sum and the count.
				if(tempDouble>=-299){
					averageTemp+=tempDouble;
					tempCount++;
				}
			}
			// If every reading was dropped, the average is 0 rather than a division by zero. For
			// example, 20.0, 21.5 and -300 give 41.5 / 2 = 20.75.
			averageTemp=tempCount>0?averageTemp/tempCount:0;
		} else if(Location!=null) {
			averageTemp=Location.getTemp();
		}
		BigDecimal   df   =   new   BigDecimal(averageTemp);
		double dfDouble=df.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();//保留2位小数
		return dfDouble;
	}

	public double getAverageHumi(){
		double averageHumi=0;
		double humiDouble=0;
		int humiCount=0;
		if (MergedHistoryList!=null&&MergedHistoryList.size()>0){
			for (FSLocation fsLocation:MergedHistoryList) {
				humiDouble= fsLocation.getHumi();
				// Only positive humidity readings are added and counted.
				if(humiDouble>0){
					averageHumi+=humiDouble;
					humiCount++;
				}
			}
			// Zero and negative readings are skipped: 40, 0 and 55 give 95 / 2 = 47.5. The
			// fallback to Location.getHumi() is not filtered, so it can return 0 or less.
			averageHumi=humiCount>0?averageHumi/humiCount:0;
		}else if(Location!=null) {
			averageHumi=Location.getHumi();
		}
		BigDecimal   df   =   new   BigDecimal(averageHumi);
		double dfDouble=df.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();//保留2位小数
		return dfDouble;
	}
}
