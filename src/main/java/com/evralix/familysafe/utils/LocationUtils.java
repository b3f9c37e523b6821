/*
 * Static helpers for location handling. They validate coordinate pairs, format them as text, turn
 * Baidu, AMap and Android platform fixes into MyLocation records that carry both a BD-09 and a
 * GCJ-02 pair, and wrap points as AMap or Google Maps LatLng objects. The static-map and
 * reverse-geocode helpers make blocking HTTP calls and return null when offline or after any
 * exception. Track history is read from LocationTable as FSLocation lists. getMergedHistory groups
 * runs of nearby points, adjustMergedHistory extends an existing group list with new points, and
 * addLocationsByTimeDesc splices a newly loaded time-descending page into a list already held.
 */
package com.evralix.familysafe.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.baidu.location.BDLocation;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.LocationTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MergedLocation;
import com.evralix.familysafe.model.MyLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LocationUtils {
    /**
     * 判断是否是 经纬度 0,0 的无效点
     *
     * @param latitude  纬度 x
     * @param longitude 经度 y
     * @return 经纬度是否 0,0
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        // Only the exact point (0, 0) is rejected, and no range is checked, so a latitude of 200
        // still passes here, unlike isValidGpsLocation.
        return !(latitude == 0 && longitude == 0);
    }

    /**
     * 是否是有效的GPS定位
     *
     * @param latitude  纬度 x
     * @param longitude 经度 y
     * @return 是否是有效的GPS定位
     */
    public static boolean isValidGpsLocation(double latitude, double longitude) {
        // Both bounds are inclusive, and a zero on either axis alone fails: (0, 116.4) is rejected
        // even though its longitude is nonzero.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180 && (latitude != 0 && longitude != 0);
    }

    /**
     * 是否是有效的GPS定位
     *
     * @param latitudeE6  纬度 x
     * @param longitudeE6 经度 y
     * @return 是否是有效的GPS定位
     */
    public static boolean isValidGpsLocationE6(int latitudeE6, double longitudeE6) {
        // E6 values are degrees times 1,000,000, so the limits 90000000 and 180000000 are ±90° and
        // ±180°; for example 39908000 stands for 39.908°.
        return latitudeE6 >= -90000000 && latitudeE6 <= 90000000 && longitudeE6 >= -180000000 && longitudeE6 <= 180000000 && (latitudeE6 != 0 && longitudeE6 != 0);
    }

    /**
     * 是否是有效的GPS Lat定位
     *
     * @param latitude 纬度 x
     * @return 是否是有效的GPS定位
     */
    public static boolean isValidGpsLatitude(double latitude) {
        // The range is inclusive, and an exact 0 is rejected as unset.
        return latitude >= -90 && latitude <= 90 && (latitude != 0);
    }

    /**
     * 是否是有效的GPS Lon定位
     *
     * @param longitude 经度 y
     * @return 是否是有效的GPS定位
     */
    public static boolean isValidGpsLongitude(double longitude) {
        // The same rule as for latitude, with the ±180 range.
        return longitude >= -180 && longitude <= 180 && (longitude != 0);
    }

    /**
     * Checks the GCJ-02 pair, not the raw latitude and longitude; a null argument yields false.
     */
    public static boolean isValidLocation(FSLocation locationNew) {
        boolean retVal;
        if (null == locationNew) {
            retVal = false;
        } else {
            double latitude = locationNew.getLatitudeGcj02();
            double longitude = locationNew.getLongitudeGcj02();

            // Each axis is tested on its own, so a zero on either axis makes the whole location
            // invalid.
            retVal = isValidGpsLatitude(latitude) && isValidGpsLongitude(longitude);
        }
        return retVal;
    }


    /**
     * 获取经纬度显示
     *
     * @param longitude    经度
     * @param latitude     纬度
     * @param ctx          文字显示需要资源
     * @param textLocation 最前的 经纬度:
     * @return
     */

    public static String getLatitudeLongitudeText(double longitude, double latitude, Context ctx, String textLocation) {
        // Only (0, 0) gives an empty string. Other values print longitude first, each with four
        // decimals and its label. String.format uses the default locale, so the decimal separator
        // follows the device setting.
        if (LocationUtils.isValidLocation(latitude, longitude)) {
            return String.format("%s%s%.4f, %s%.4f", textLocation, ctx.getString(R.string.text_longitude),
                    longitude, ctx.getString(R.string.text_latitude), latitude);
        } else {
            return "";
        }
    }

    /***
     * 经纬度格式化
     *
     * @param longitude
     *            经度
     * @param latitude
     *            纬度
     * @return
     */
    public static String getLatitudeLongitudeText(double longitude, double latitude) {
        // "#0.0000" prints at least one integer digit and exactly four decimals, for example 116.4
        // gives "116.4000" and 0.5 gives "0.5000". Longitude comes before latitude.
        DecimalFormat df = new DecimalFormat("#0.0000");
        String loctitude = df.format(longitude) + ", " + df.format(latitude);
        return loctitude;
    }

    public static Location getLocation(int latitudeE6, int longitudeE6) {
        // The provider name is empty, and each E6 integer is divided as a double, so 39908000
        // becomes 39.908.
        Location retVal = new Location("");
        retVal.setLatitude(latitudeE6 / 1e6);
        retVal.setLongitude(longitudeE6 / 1e6);
        return retVal;
    }

    /**
     * Built from the GCJ-02 pair; a null input returns null instead of a LatLng.
     */
    public static LatLng getAMapLatLngFromFSLocation(FSLocation mLocation) {
        LatLng mLatLng = null;
        if (mLocation != null) {
            double latitude = mLocation.getLatitudeGcj02();
            double longitude = mLocation.getLongitudeGcj02();
            mLatLng = new LatLng(latitude, longitude);
        }
        return mLatLng;
    }

    /**
     * The same conversion as for FSLocation, reading MyLocation's GCJ-02 pair; null in gives null
     * out.
     */
    public static LatLng getAMapLatLngFromMyLocation(MyLocation myLocation) {
        LatLng mLatLng = null;
        if (myLocation != null) {
            double latitude = myLocation.getLatitudeGcj02();
            double longitude = myLocation.getLongitudeGcj02();
            mLatLng = new LatLng(latitude, longitude);
        }
        return mLatLng;
    }

    /**
     * Gives the Google Maps LatLng type from the GCJ-02 pair, with the same null rule.
     */
    public static com.google.android.gms.maps.model.LatLng getGMapLatLngFromFSLocation(FSLocation mLocation) {
        com.google.android.gms.maps.model.LatLng mLatLng = null;
        if (mLocation != null) {
            double latitude = mLocation.getLatitudeGcj02();
            double longitude = mLocation.getLongitudeGcj02();
            mLatLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        }
        return mLatLng;
    }

    /**
     * 新建MyLocation， 用百度返回的BD-09， 转换为GCJ-02
     *
     * @param retVal 原始百度定位的 BD-09
     * @return
     */
    public static MyLocation buildBaiduLocation(MyLocation retVal) {
        // Updates the argument in place and returns that same instance, so any other holder of the
        // reference sees the new provider and coordinate fields.
        retVal.setProvider("Baidu.My");
        retVal.setLatitude(retVal.getLatitude());
        retVal.setLongitude(retVal.getLongitude());
        // The incoming raw latitude and longitude are taken to be BD-09 and are stored as the
        // BD-09 pair before conversion.
        retVal.setLatitudeBd09(retVal.getLatitude());
        retVal.setLongitudeBd09(retVal.getLongitude());
        retVal.setBd09Valid(true);

        // CoordinateTransfer needs both BD-09 values for each output axis, so the raw pair has to
        // stay unchanged until both calls have run.
        double retLat = CoordinateTransfer.transformBd09ToGcjLat(retVal.getLatitude(), retVal.getLongitude());
        double retLon = CoordinateTransfer.transformBd09ToGcjLon(retVal.getLatitude(), retVal.getLongitude());
        retVal.setLatitudeGcj02(retLat);
        retVal.setLongitudeGcj02(retLon);
        retVal.setGcj02Valid(true);

        retVal.setGeotype(FSConst.MapType_GCJ02);
        retVal.setAccuracy(retVal.getAccuracy());
        return retVal;
    }

    /**
     * 新建MyLocation， 转换GCJ-02到Baidu坐标系BD-09
     *
     * @param location 原始谷歌定位的 GCJ-02
     * @return
     */
    public static MyLocation buildGoogleLocation(Location location) {
        // The raw fix is taken to be GCJ-02 already. Only the BD-09 pair is derived here.
        MyLocation retVal = new MyLocation();
        retVal.setProvider("GMaps2.My");
        retVal.setLatitude(location.getLatitude());
        retVal.setLongitude(location.getLongitude());

        //用固定偏移近似百度BD-09坐标
        double retLat = 0.006f + location.getLatitude();
        double retLon = 0.0065f + location.getLongitude();
        retVal.setLatitudeBd09(retLat);
        retVal.setLongitudeBd09(retLon);
        // Marked invalid because the BD-09 pair is only the offset estimate. In the Baidu builders
        // it comes straight from the fix and is marked valid.
        retVal.setBd09Valid(false);

        // The fix's own coordinates are stored unchanged as the GCJ-02 pair.
        retVal.setLatitudeGcj02(location.getLatitude());
        retVal.setLongitudeGcj02(location.getLongitude());
        retVal.setGcj02Valid(true);

        retVal.setGeotype(FSConst.MapType_GCJ02);
        retVal.setAccuracy(location.getAccuracy());
        return retVal;
    }



    /**
     * 指定 经纬度 获取 静态图片 点在中间
     *
     * @param latitude   纬度
     * @param longitude  经度
     * @param zoom       地图级别
     * @param mapWdp     地图宽度
     * @param mapHdp     地图高度
     * @param densityDpi 显示dpi
     * @return
     */
    public static Bitmap loadMapBitmap(double latitude, double longitude, int zoom, int mapWdp, int mapHdp, int densityDpi) {
        // Returns null when there is no network, after any exception, or when the body does not
        // decode. The request runs synchronously, so the method must be called off the UI thread.
        // On that thread Android raises NetworkOnMainThreadException, which the catch below logs
        // before null is returned.
        Bitmap bitmap = null;
        try {
            if (SystemHelper.hasNetwork(App.AppInstance)) {
                StringBuilder stringbuilder = new StringBuilder("http://api.map.baidu.com/staticimage?center=");
                // Longitude is sent before latitude here, whereas loadGMapBitmap sends latitude
                // first.
                stringbuilder.append(longitude).append(',').append(latitude);
                stringbuilder.append("&zoom=").append(zoom);
                stringbuilder.append("&sensor=true");

                // The requested size is the pixel size divided by a whole-number scale. At 240 dpi
                // with mapWdp 300: scaleF is 1.5, wdp is ceil(450) = 450, scale is ceil(1.5) = 2,
                // and the width sent is 225 at scale 2. At 480 dpi the same map gives 900 / 3 =
                // 300 at scale 3.
                float scaleF = densityDpi / 160f;
                int wdp = (int) Math.ceil(mapWdp * scaleF);
                int hdp = (int) Math.ceil(mapHdp * scaleF);
                int scale = (int) Math.ceil(scaleF);
                wdp /= scale;
                hdp /= scale;

                stringbuilder.append("&scale=").append(scale);
                stringbuilder.append("&width=").append(wdp);
                stringbuilder.append("&height=").append(hdp);
                String url = stringbuilder.toString();
                URL aURL = new URL(url);
                HttpGet httpRequest = new HttpGet(aURL.toURI());
                HttpResponse response = new DefaultHttpClient().execute(httpRequest);

                HttpEntity entity = response.getEntity();

                // BufferedHttpEntity reads the whole body into memory before decoding.
                // decodeStream returns null if the bytes are not an image.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                InputStream inputStream = bufHttpEntity.getContent();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                Logger.d("loadMapBitmap: no network available");
            }
        } catch (Exception e) {
            Logger.ex(e);
        }
        return bitmap;
    }


    /**
     * 将 百度地图 定位结果 转换成 自己的MyLocation
     *
     * @param bdLocation
     * @return
     */
    public static MyLocation getMyLocationFromBaiduLocation(BDLocation bdLocation) {
        // bdLocation must be non-null. Its coordinates are taken to be BD-09, GCJ-02 is derived
        // from them, the radius becomes the accuracy, and DateUtil parses Baidu's time string.
        MyLocation myLocation = new MyLocation();
        myLocation.setProvider("Baidu.My");

        myLocation.setAddress(bdLocation.getAddrStr());
        myLocation.setLatitude(bdLocation.getLatitude());
        myLocation.setLongitude(bdLocation.getLongitude());
        myLocation.setLatitudeBd09(bdLocation.getLatitude());
        myLocation.setSpeed(bdLocation.getSpeed());
        myLocation.setLongitudeBd09(bdLocation.getLongitude());
        myLocation.setTime(DateUtil.parseDatetime(bdLocation.getTime()));
        myLocation.setBd09Valid(true);

        // Each GCJ-02 axis is computed from both BD-09 values.
        myLocation.setLatitudeGcj02(CoordinateTransfer.transformBd09ToGcjLat(bdLocation.getLatitude(), bdLocation.getLongitude()));
        myLocation.setLongitudeGcj02(CoordinateTransfer.transformBd09ToGcjLon(bdLocation.getLatitude(), bdLocation.getLongitude()));

        myLocation.setAltitude(bdLocation.getAltitude());
        myLocation.setGcj02Valid(true);

        myLocation.setGeotype(FSConst.MapType_GCJ02);
        myLocation.setAccuracy(bdLocation.getRadius());
        return myLocation;
    }


    /***
     * 检测是否可以有googlemaps 用的 google play service
     *
     * @param mActivity
     * @return
     */
    public static boolean isGooglePlayServicesAvailable(Activity mActivity) {
        // Only SUCCESS and SERVICE_VERSION_UPDATE_REQUIRED return true; every other result returns
        // false. The method may show a dialog, so call it from the activity's UI thread.
        boolean retVal = false;

        int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        String retText;
        switch (ret) {
            case ConnectionResult.SUCCESS:
                retText = "SUCCESS";
                retVal = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
                retText = "SERVICE_MISSING";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                retText = "SERVICE_VERSION_UPDATE_REQUIRED";
                retVal = true;//地图是可以用的
                break;
            case ConnectionResult.SERVICE_DISABLED:
                retText = "SERVICE_DISABLED";
                break;
            // The literal 9 is the result the code logs as SERVICE_INVALID. It also gets its own
            // alert below when Play services offers no dialog for it.
            case 9://错误版本
                retText = "SERVICE_INVALID";
                break;
            default:
                retText = "UNKNOWN";
                break;
        }
        Logger.i("isGooglePlayServicesAvailable = " + retText);
        // getErrorDialog returns null for results it has no dialog for, such as SUCCESS. Its
        // dialog is shown even when true is returned for a required update.
        Dialog dlg = GooglePlayServicesUtil.getErrorDialog(ret, mActivity, 0);
        if (dlg != null) {
            dlg.show();
        }
        else if(9==ret){
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mActivity);
            dlgAlert.setMessage(mActivity.getString(R.string.text_google_play_service_invalid));
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.create().show();
        }
        return retVal;
    }



    /**
     * 指定 经纬度 获取 谷歌静态图片 点在中间
     *
     * @param latitude   纬度
     * @param longitude  经度
     * @param zoom       地图级别
     * @param mapWdp     地图宽度
     * @param mapHdp     地图高度
     * @param densityDpi 显示dpi
     * @return
     */
    public static Bitmap loadGMapBitmap(float latitude, float longitude, int zoom, int mapWdp, int mapHdp, int densityDpi) {
        // The sizing follows loadMapBitmap, but the coordinates arrive as floats and the size goes
        // out as a single "WxH" value. Null means offline, a failure, or a body that is not an
        // image.
        Bitmap bitmap = null;
        try {
            if (SystemHelper.hasNetwork(App.AppInstance)) {
                StringBuilder stringbuilder = new StringBuilder("http://maps.googleapis.com/maps/api/staticmap?center=");
                // Latitude comes first here, the reverse of the Baidu request.
                stringbuilder.append(latitude).append(',').append(longitude);
                stringbuilder.append("&zoom=").append(zoom);
                stringbuilder.append("&sensor=true");

                float scaleF = densityDpi / 160f;
                int wdp = (int) Math.ceil(mapWdp * scaleF);
                int hdp = (int) Math.ceil(mapHdp * scaleF);
                int scale = (int) Math.ceil(scaleF);
                wdp /= scale;
                hdp /= scale;

                stringbuilder.append("&scale=").append(scale);
                // With the 240 dpi example from loadMapBitmap and a height of 200 dp, this appends
                // "&size=225x200" at scale 2.
                stringbuilder.append("&size=").append(wdp).append('x').append(hdp);
                String url = stringbuilder.toString();
                URL aURL = new URL(url);
                HttpGet httpRequest = null;
                try {
                    httpRequest = new HttpGet(aURL.toURI());
                } catch (URISyntaxException e) {
                    Logger.ex(e);
                }
                HttpResponse response = new DefaultHttpClient().execute(httpRequest);

                HttpEntity entity = response.getEntity();

                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                InputStream inputStream = bufHttpEntity.getContent();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                Logger.w("loadMapBitmap: no network available");
            }
        } catch (Exception e) {
            Logger.ex(e);
        }
        return bitmap;
    }

    public static String getGoogleAddress(com.google.android.gms.maps.model.LatLng point) {


        // Returns null when offline or after any exception. Otherwise it returns whatever
        // JsonParser.parseJsonResult extracts from the JSON reply. The call blocks, so keep it off
        // the UI thread.
        String addr = null;
        try {
            if (SystemHelper.hasNetwork(App.AppInstance)) {
                // The raw latitude and longitude fields of the LatLng are sent. Locale.toString()
                // adds the language and country joined by an underscore, for example zh_CN.
                String addrUrl =
                        "http://maps.google.com/maps/api/geocode/json?latlng="
                                + point.latitude
                                + ","
                                + point.longitude
                                + "&language="
                                + Locale.getDefault() + "&sensor=false";
                URL aURL = new URL(addrUrl);
                HttpGet httpRequest = null;
                try {
                    httpRequest = new HttpGet(aURL.toURI());
                } catch (URISyntaxException e) {
                    Logger.ex(e);
                }
                HttpResponse response = new DefaultHttpClient().execute(httpRequest);
                String result = null;
                StringBuffer mBuffer = new StringBuffer();
                // Only a 200 reply is read. Otherwise the buffer stays empty, new JSONObject("")
                // throws, the catch logs it, and addr remains null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    BufferedReader mReader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    result = mReader.readLine();
                    // Lines are joined without separators, which JSON parsing tolerates because
                    // line breaks are only whitespace.
                    for (; result != null; result = mReader.readLine()) {
                        mBuffer.append(result);
                    }
                }
                result = mBuffer.toString();
                JSONObject json = new JSONObject(result);
                addr = JsonParser.parseJsonResult(json);
            } else {
                Logger.w("loadMapBitmap: no network available");
            }
        } catch (Exception e) {
            Logger.ex(e);
        }


        return addr;
    }

    public static void getAddressFromGoogleByLocation(MyLocation location) {
        // Returns at once. The address is written later by a background thread, so it may still be
        // missing when the caller reads it, and it is set to null if the lookup fails. The raw
        // latitude and longitude are used, not the GCJ-02 pair.
        if (null != location) {
            final com.google.android.gms.maps.model.LatLng mLatLng =
                    new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude());
            Thread thread = new Thread(){
                public void run() {
                    String result = getGoogleAddress(mLatLng);
                    location.setAddress(result);
                }
            };
            thread.start();
        }
    }

    public static MyLocation getMyLocationFromGoogleLocation(Location location) {
        // Builds the same record as buildGoogleLocation, field for field: the raw fix becomes
        // GCJ-02 and the offset estimate becomes the BD-09 pair, marked invalid.
        MyLocation retVal = new MyLocation();
        retVal.setProvider("GMaps2.My");
        retVal.setLatitude(location.getLatitude());
        retVal.setLongitude(location.getLongitude());

        double retLat = 0.006f + location.getLatitude();
        double retLon = 0.0065f + location.getLongitude();
        retVal.setLatitudeBd09(retLat);
        retVal.setLongitudeBd09(retLon);
        retVal.setBd09Valid(false);

        retVal.setLatitudeGcj02(location.getLatitude());
        retVal.setLongitudeGcj02(location.getLongitude());
        retVal.setGcj02Valid(true);

        retVal.setGeotype(FSConst.MapType_GCJ02);
        retVal.setAccuracy(location.getAccuracy());
        return retVal;
    }
    public static MyLocation getMyLocationFromAMapLocation(AMapLocation aMapLocation) {
        // Uses the same layout for an AMap fix, including the provider string used by the two
        // builders above. Records from this method therefore share a provider value with platform
        // fixes.
        MyLocation retVal = new MyLocation();
        retVal.setProvider("GMaps2.My");
        retVal.setLatitude(aMapLocation.getLatitude());
        retVal.setLongitude(aMapLocation.getLongitude());

        double retLat = 0.006f + aMapLocation.getLatitude();
        double retLon = 0.0065f + aMapLocation.getLongitude();
        retVal.setLatitudeBd09(retLat);
        retVal.setLongitudeBd09(retLon);
        retVal.setBd09Valid(false);

        retVal.setLatitudeGcj02(aMapLocation.getLatitude());
        retVal.setLongitudeGcj02(aMapLocation.getLongitude());
        retVal.setGcj02Valid(true);

        retVal.setGeotype(FSConst.MapType_GCJ02);
        retVal.setAccuracy(aMapLocation.getAccuracy());
        return retVal;
    }

    /**
     * 将基本数据合成为删除冗余点的List
     *
     * @param mergeScope
     * @param historyLocations
     * @return
     */
    public static List<MergedLocation> getMergedHistory(int mergeScope, List<FSLocation> historyLocations) {
        // Works on a copy, so the caller's list is not changed. Merged points are removed from the
        // copy until every point belongs to some group.
        List<MergedLocation> reVal = new ArrayList<MergedLocation>();
        //1.复制基本数据到新队列
        List<FSLocation> historyLocationsCopy = new ArrayList<FSLocation>();
        historyLocationsCopy.addAll(historyLocations);
        //2.开始循环
        FSLocation flagLocation = new FSLocation();
        FSLocation lastLocation;
        while (historyLocationsCopy.size() > 0) {
            Iterator<FSLocation> it = historyLocationsCopy.iterator();
            //取值
            flagLocation = it.next();
            lastLocation = flagLocation;
            //生成一个MergedLocation
            MergedLocation mergedLocation = new MergedLocation();
            mergedLocation.addMergedLocation(mergeScope, flagLocation);
            //删除基准点
            it.remove();
            // With a non-positive scope, every point becomes a group of its own.
            if (mergeScope <= 0) {
                reVal.add(mergedLocation);
                continue;
            }
            if (historyLocationsCopy.size() == 0) {
                reVal.add(mergedLocation);
                break;
            }
            //开始循环
            FSLocation fsLocation;
            // Only consecutive points can merge. The point that breaks a run is not removed, so it
            // becomes the anchor of the next group on the next outer pass.
            while (it.hasNext()) {
                fsLocation = it.next();
                float lastDistance = new MyLocation(flagLocation).distanceTo(new MyLocation(fsLocation));
                // 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours.
                long timeScope = 1000 * 60 * 60 * 2;    //设定新的时间差上线
                // The distance divided by 1000 must not exceed mergeScope. With mergeScope 1 and
                // following points 400 and 2500 from the anchor, 0.4 merges and 2.5 closes the
                // group. The time gap is the last accepted point's check-in time minus the
                // candidate's update time.
                if ((lastDistance / 1000) <= mergeScope && (lastLocation.getCheckInTime().getTime() - fsLocation.getUpdateTime().getTime()) <= timeScope) {//判定距离
                    lastLocation = fsLocation;  //将上一个点重新赋值
                    mergedLocation.addMergedLocation(mergeScope, fsLocation);
                    it.remove();
                    // The group is stored here when the run uses up the list. The else branch
                    // stores it when the run is broken.
                    if (!it.hasNext()) {  //判定为最后一个
                        reVal.add(mergedLocation);
                    }
                } else {
                    //大于疑似冗余距离或时间差则打断
                    reVal.add(mergedLocation);
                    //新的List，重新循环
                    break;
                }
            }
        }
        return reVal;
    }

    /**
     * 从本地数据库获取轨迹数据，遇到停止点为止
     *
     * @param friendUserId 朋友user id
     * @param refreshstart 刷新起点
     * @return List<FSLocation>
     */
    public static List<FSLocation> getUserHistoryFromLocalDB(final String friendUserId, final int refreshstart) {
        // Copies rows in the order LocationTable returns them, up to and including the first row
        // whose stop flag is set. A null or empty query result gives an empty list, never null.
        List<FSLocation> reVals = new ArrayList<FSLocation>();
        List<FSLocation> locations = LocationTable.getLocations(friendUserId, refreshstart);

        if (null != locations && locations.size() > 0) {
            for (int i = 0; i < locations.size(); i++) {
                FSLocation loc = locations.get(i);

                reVals.add(loc);
                if (loc.getStopFlag()) {
                    break;
                }
            }
        }
        return reVals;
    }

    /**
     * 从本地数据库获取轨迹数据：根据user id获取指定时间段的location列表
     * @param friendUserId
     * @param starttime
     * @param endtime
     * @param start
     * @return
     */
    public static List<FSLocation> getUserHistoryFromLocalDBByPeriod(final String friendUserId, final Date starttime, final Date endtime, final int start){
        // Every row of the period query is copied unchanged into a new list. The result is never
        // null, even when the query returns null.
        List<FSLocation> reVals = new ArrayList<FSLocation>();
        List<FSLocation> locations = LocationTable.getLocationsByPeroid(friendUserId, starttime, endtime, start);

        if (null != locations && locations.size() > 0) {
            for (int i = 0; i < locations.size(); i++) {
                FSLocation loc = locations.get(i);

                reVals.add(loc);
            }
        }
        return reVals;
    }

    /**
     * 根据新基本数据更新历史数据
     *
     * @param srcMergedhistorys 历史轨迹数据
     * @param mergescope        合并距离
     * @param newhistorys       新的location列表
     * @return 更新后的轨迹数据
     */
    public static List<MergedLocation> adjustMergedHistory(int mergescope, List<MergedLocation> srcMergedhistorys, List<FSLocation> newhistorys) {
        // srcMergedhistorys and newhistorys must be non-null. Both may be changed in place:
        // consumed points are removed from newhistorys, and new groups are appended to
        // srcMergedhistorys.
        Logger.d("@@@srcMergedhistorys.size():" + srcMergedhistorys.size());
        Logger.d("@@@newhistorys.size():" + newhistorys.size());
        //1.取出historys尾部的RootMergedLocation
        MergedLocation mergeLocation = srcMergedhistorys.isEmpty() ? null : srcMergedhistorys.get(srcMergedhistorys.size() - 1);
        //2.historys到newhistory调整
        if (null != mergeLocation) {
            //2.1.循环
            Iterator<FSLocation> it = newhistorys.iterator();
            // With a non-positive scope, nothing joins the existing group. All new points then go
            // to getMergedHistory below, which makes one group per point.
            if (mergescope <= 0) {

            } else {
                while (it.hasNext()) {
                    FSLocation fsLocation = it.next();
                    // Each candidate is compared with the point MergedLocation.getLocation()
                    // returns, for both distance and check-in time. getMergedHistory instead
                    // measures time from the previously accepted point.
                    final FSLocation flagLocation = mergeLocation.getLocation();
                    final float lastDistance = new MyLocation(flagLocation).distanceTo(new MyLocation(fsLocation));
                    // 12 × 60 × 60 × 1000 = 43,200,000 ms, twelve hours, six times the window
                    // getMergedHistory uses inside a batch.
                    final long timeScope = 1000 * 60 * 60 * 12;    //设定新的时间差上线
                    if ((lastDistance / 1000) <= mergescope && (flagLocation.getCheckInTime().getTime() - fsLocation.getUpdateTime().getTime()) <= timeScope) {//判定距离
                        mergeLocation.addMergedLocation(mergescope, fsLocation);
                        Logger.d("@@@adjustment: mergeLocation list.size():" + mergeLocation.getMergedHistoryList().size());
                        it.remove();
                        Logger.d("@@@adjustment: newhistorys first location removed");
                    } else {
                        //大于疑似冗余距离或时间差则打断
                        Logger.d("@@@adjustment: break;");
                        break;
                    }
                }

            }

            //3.newhistorys处理
            if (newhistorys.size() > 0) {
                //3.1.处理剩余的newhistorys节点,增加到srcMergedhistorys
                List<MergedLocation> addHistorys = getMergedHistory(mergescope, newhistorys);
                srcMergedhistorys.addAll(addHistorys);
                Logger.d("@@@srcMergedhistorys.size():" + srcMergedhistorys.size());
            }
        } else {
            // With no existing groups, a new list is returned instead of the argument, so callers
            // must use the return value.
            srcMergedhistorys = getMergedHistory(mergescope, newhistorys);
            Logger.d("@@@srcMergedhistorys.size():" + srcMergedhistorys.size());
        }
        return srcMergedhistorys;
    }

    /**
     * Logs each location's ID at debug level, in list order.
     */
    private static void printLocationsList(List<FSLocation> locations) {
        for (FSLocation location : locations) {
            Logger.d("@Track/location ID : " + location.getLocationId());
        }
    }

    /**
     * 把一个按照时间降序排列的 List<FSLocation> 按照时间采用适合的方式吧 新来的点添加到原先已有的点集合里面
     *
     * @param parentlocations       父容器 原先已有的点集合
     * @param newComingLocations    新来的点集合
     */
    public static void addLocationsByTimeDesc(List<FSLocation> parentlocations, List<FSLocation> newComingLocations) {
        // Both lists are expected newest first. Index 0 gives a list's latest update time, and its
        // last element gives its earliest check-in time.
        if (null == newComingLocations || newComingLocations.size() == 0) {
            // 新的集合是空不处理
            return;
        }
        if (parentlocations == null) {
            // 父容器没有先实例化一个
            parentlocations = new ArrayList<FSLocation>();
        }
        int parentSize = parentlocations.size();
        if (parentSize == 0) {
            // 父容器本来没有点集合 情况下新来的点集合就是新的父容器集合
            parentlocations.addAll(newComingLocations);
            return;
        }
        //父容器的最新时间
        long parentLatestDate = parentlocations.get(0).getUpdateTime().getTime();
        //父容器的最早时间
        long parentEarliestDate = parentlocations.get(parentSize - 1).getCheckInTime().getTime();
        //新来的集合最新的时间
        long newCommingLatestDate = newComingLocations.get(0).getUpdateTime().getTime();
        // 新来的集合最早的时间
        long newCommingEarliestDate = newComingLocations.get(newComingLocations.size() - 1).getCheckInTime().getTime();
        // region 条件1：新的集合：--->[ ]必须位于父容器的左侧。判定逻辑：新的集合最新时间<父容器的最早时间 ===== > 【父容器 新集合】
        if (newCommingLatestDate < parentEarliestDate) {
            // 父容器 = 父容器 + 新集合
            parentlocations.addAll(newComingLocations);
            return;
        }
        // end region 条件1

        // region 条件2：新的集合：--->[ ]必须位于父容器的右侧。判定逻辑：新的集合最早时间>父容器的最新时间 ===== > 【新集合 父容器】
        if (newCommingEarliestDate > parentLatestDate) {
            // 父容器 = 新集合 + 父容器
            parentlocations.addAll(0, newComingLocations);
            return;
        }
        // end region 条件2

        // region 条件3：新的集合：--->[ ]必须与父容器集合有交集。判定逻辑：新的集合最新时间>父容器的最新时间 || 新的集合最早时间< 父容器的最早时间
        if (newCommingLatestDate > parentLatestDate || newCommingEarliestDate < parentEarliestDate) {
            // region 条件3.1：新的集合：--->[ ]包含父容器，逻辑：新的集合最新时间>=父容器的最新时间 && 新的集合最早时间<= 父容器的最早时间 ===== > 【新集合】
            if (newCommingLatestDate >= parentLatestDate && newCommingEarliestDate <= parentEarliestDate) {
                //新的集合 包含父容器： 直接 parent clear 再addAll
                // 父容器 = 新集合
                parentlocations.clear();
                parentlocations.addAll(newComingLocations);
                return;
            }
            // end region 条件3.1
            //region 条件3.2：新的集合：--->[ ]在父容器的左侧交叉，逻辑：新的集合最新时间<父容器的最新时间 && 新的集合最早时间< 父容器的最早时间
            if (newCommingLatestDate < parentLatestDate && newCommingEarliestDate < parentEarliestDate) {
                // Example: parent IDs [p5, p4, p3, p2] and new [p3, p2, n1]. p3 is found at index
                // 2, so the result is [p5, p4] + [p3, p2, n1]. If the newest new point is not in
                // the parent, nothing changes.
                int index = findIndex(newComingLocations.get(0), parentlocations);
                if (-1 != index) {
                    // The copy keeps subList a view of a separate list, so clearing
                    // parentlocations does not touch the elements about to be re-added.
                    List<FSLocation> parentlocationsCopy = new ArrayList<FSLocation>();
                    parentlocationsCopy.addAll(parentlocations);
                    List<FSLocation> tempList = parentlocationsCopy.subList(0, index);
                    parentlocations.clear();
                    parentlocations.addAll(tempList);
                    parentlocations.addAll(newComingLocations);
                }
                return;
            }
            //end region 条件3.2

            // region 条件3.3：新的集合：--->[ ]在父容器的右侧交叉，逻辑：新的集合最新时间>父容器的最新时间 && 新的集合最早时间 > 父容器的最早时间
            if (newCommingLatestDate > parentLatestDate && newCommingEarliestDate > parentEarliestDate) {
                // Example: parent [p4, p3, p2, p1] and new [n6, n5, p4, p3]. The oldest new point
                // p3 sits at index 1, so the result is [n6, n5, p4, p3] + [p3, p2, p1] minus the
                // duplicate through index: new + parent[1..4). If p3 is absent, nothing changes.
                int index = findIndex(newComingLocations.get(newComingLocations.size() - 1), parentlocations);
                if (-1 != index) {
                    List<FSLocation> parentlocationsCopy = new ArrayList<FSLocation>();
                    parentlocationsCopy.addAll(parentlocations);
                    List<FSLocation> tempList = parentlocationsCopy.subList(index, parentSize);
                    parentlocations.clear();
                    parentlocations.addAll(newComingLocations);
                    parentlocations.addAll(tempList);
                }
            }
            // end region 条件3.3
        }
        // end region 条件3

    }


    /** 找到 location 在list中的下标
     *
     * @param location      要找的点
     * @param list          集合
     * @return              下标
     */
    private static int findIndex(FSLocation location, List<FSLocation> list) {
        // IDs are compared ignoring case, and the first match wins. A null or empty list, or no
        // match, gives -1.
        if (null == list || list.size() < 1) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            FSLocation fsLocation = list.get(i);
            if (fsLocation.getLocationId().equalsIgnoreCase(location.getLocationId())) {
                index = i;
                break;
            }
        }
        return index;
    }
}
