/*
 * Static helpers that turn Baidu location data into the app's MyLocation and android Location
 * models, and fetch a static map image from the Baidu static map API. Both buildLocation overloads
 * treat the incoming coordinates as BD-09 and store them in the BD-09 fields. They derive the
 * GCJ-02 pair through CoordinateTransfer, mark both pairs valid and set the geotype to GCJ-02.
 * loadMapBitmap runs a blocking HTTP GET on the calling thread and returns null on any exception.
 * The methods share no state.
 */
package com.evralix.familysafe.map.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CoordinateTransfer;
import com.evralix.familysafe.utils.DateUtil;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class BMap2Helper {
	/**
	 * Converts integer microdegrees to degrees, e.g. latitudeE6 39915000 becomes 39.915.
	 */
	public static Location getLocation(int latitudeE6, int longitudeE6) {
		Location retVal = new Location("");
		retVal.setLatitude(((double)(latitudeE6))/1E6);
		retVal.setLongitude(((double)(longitudeE6))/1E6);
		return retVal;
	}
	
	/**
	 * Mutates and returns the same object it is given, so the caller's instance gets provider
	 * "Baidu.My" and the BD-09 and GCJ-02 fields; its latitude and longitude must already be
	 * BD-09.
	 */
	public static MyLocation buildLocation(MyLocation retVal) {
		retVal.setProvider("Baidu.My");
		retVal.setLatitude(retVal.getLatitude());
		retVal.setLongitude(retVal.getLongitude());
		
		retVal.setLatitudeBd09(retVal.getLatitude());
		retVal.setLongitudeBd09(retVal.getLongitude());
		retVal.setBd09Valid(true);
		// Both transforms take latitude then longitude from the same BD-09 pair.
		double gcjLatitude = CoordinateTransfer.transformBd09ToGcjLat(retVal.getLatitude(), retVal.getLongitude());
		double gcjLongitude = CoordinateTransfer.transformBd09ToGcjLon(retVal.getLatitude(), retVal.getLongitude());
	
		retVal.setLatitudeGcj02(gcjLatitude);
		retVal.setLongitudeGcj02(gcjLongitude);
		retVal.setGcj02Valid(true);
		retVal.setGeotype(FSConst.MapType_GCJ02);
		retVal.setAccuracy(retVal.getAccuracy());
		return retVal;
	}

	public static Bitmap loadMapBitmap(double latitude, double longitude,
			int zoom, int width, int height, int density) {
		Bitmap retVal = null;
		try {
			// The center parameter is written longitude first, then latitude.
			StringBuilder builder = new StringBuilder("http://api.map.baidu.com/staticimage?center=");
			builder.append(longitude).append(',').append(latitude);
			
			// 缩放级别
			builder.append("&zoom=").append(zoom);
			builder.append("&sensor=true");

			//图片像素调整
			float rawDensityScale = (float) density / 160F;
			int retinaMapWidth = (int) java.lang.Math.ceil(width * rawDensityScale);
			int retinaMapHeight = (int) java.lang.Math.ceil(height * rawDensityScale);
			
			// 缩放比例
			int baiduScale = (int) java.lang.Math.ceil((double)rawDensityScale);
			
			// 图片高宽
			int baiduRetinaMapWidth = retinaMapWidth/baiduScale;
			int baiduRetinaMapHeight=retinaMapHeight/baiduScale;
			
			builder.append("&scale=").append(baiduScale);
			builder.append("&width=").append(baiduRetinaMapWidth);
			builder.append("&height=").append(baiduRetinaMapHeight);

			String urlStr = builder.toString();
			URL url = new URL(urlStr);
			HttpGet httpGet = new HttpGet(url.toURI());
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// The whole response body is buffered in memory before decoding.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream stream = bufHttpEntity.getContent();
			// decodeStream yields null when the body is not a decodable image; network and URL
			// exceptions are logged by the catch and also give null.
			retVal = BitmapFactory.decodeStream(stream);
		} catch(Exception exc) {
			Logger.ex(exc);
		}
		return retVal;
	}

	/**
	 * The SDK radius becomes the accuracy, and the time string is parsed through DateUtil. The fix
	 * is BD-09; its GCJ-02 values are derived from it, as in buildLocation(MyLocation).
	 */
	public static MyLocation buildLocation(BDLocation location) {
		MyLocation retVal = new MyLocation();
		
		retVal.setProvider("Baidu.My");
		retVal.setAddress(location.getAddrStr());
				
		retVal.setLatitude(location.getLatitude());
		// Speed, and altitude below, are copied from the SDK fix as they are.
		retVal.setSpeed(location.getSpeed());
		retVal.setLongitude(location.getLongitude());
		
		// 解析时间字符串
		retVal.setTime(DateUtil.parseDatetime(location.getTime()));

		retVal.setLatitudeBd09(location.getLatitude());
		retVal.setLongitudeBd09(location.getLongitude());
		retVal.setBd09Valid(true);
		
		retVal.setLatitudeGcj02(CoordinateTransfer.transformBd09ToGcjLat(location.getLatitude(), location.getLongitude()));
		retVal.setLongitudeGcj02(CoordinateTransfer.transformBd09ToGcjLon(location.getLatitude(), location.getLongitude()));
		retVal.setAltitude(location.getAltitude());
		retVal.setGcj02Valid(true);
		retVal.setGeotype(FSConst.MapType_GCJ02);
		retVal.setAccuracy(location.getRadius());
		return retVal;
	}



}
