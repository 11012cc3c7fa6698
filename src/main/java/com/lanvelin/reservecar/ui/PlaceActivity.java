/*
 * Lets the user pick a place and returns it to the calling screen as an activity result. The map
 * asks this activity for location fixes through LocationSource. Each time the camera stops moving,
 * its centre is reverse-geocoded. That answer fills selectedPoint, cityCode, address, the
 * current-location label and the nearby-POI list, and also stores the city code and province in
 * the application context. Tapping a listed POI returns that POI, while the header's confirm text
 * returns the reverse-geocoded address. Keyword search works only once a city code is stored, and
 * choosing a search hit just moves the camera, which leads to a new reverse geocode.
 */
package com.lanvelin.reservecar.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.StartResultAdapter;
import com.lanvelin.reservecar.util.CoordinateUtils;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.PoiListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于确认具体地点信息，有两种渠道，一种是通过提示框选择地点，另外一种就是这里，选择地点
 */
public class PlaceActivity extends BaseActivity
		implements AMapLocationListener, AMap.OnCameraChangeListener, LocationSource,
		GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {
	/**
	 * Shared application object; onRegeocodeSearched writes the city code and province into it,
	 * and searchPoi reads the city code back from it.
	 */
	private AppContext appContext;
	/**
	 * Callback the map hands over in activate; it is cleared in deactivate, so onLocationChanged
	 * drops any fixes that arrive after that.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * Created lazily by startLocating and released by deactivate; null means no location client is
	 * running.
	 */
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;

	private AMap aMap;
	private MapView mapView;

	private GeocodeSearch geocodeSearch;
	private PoiSearch.Query poiQuery;

	private HeaderView headerView;
	/**
	 * Set from the reverse geocode only when that result lists roads; otherwise it keeps its
	 * previous value or stays null, which the confirm handler checks.
	 */
	private String address;

	/**
	 * Null until the first successful reverse geocode, and confirming is refused until then; a
	 * pick from the search dialog also sets it.
	 */
	LatLonPoint selectedPoint;
	String cityCode;
	TextView currentLocationText;

	EditText searchInput;
	ImageView searchButton;

	ListView resultList;
	StartResultAdapter resultAdapter;
	/**
	 * resultNames and poiItems are always cleared and filled together at the same indexes, so a
	 * list position in the adapter picks the matching PoiItem.
	 */
	List<String> resultNames = new ArrayList<String>();
	List<PoiItem> poiItems = new ArrayList<PoiItem>();
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place);
		appContext = (AppContext) getApplicationContext();

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		headerView = (HeaderView) findViewById(R.id.welcome_hearder_div);
		headerView.showBackButton(this);
		headerView.showTitle("常用地点");
		headerView.showRightText("确定").setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Confirming needs both a point and a non-empty address from a finished reverse
				// geocode; until then the user is asked to wait.
				if (selectedPoint == null) {
					ToastUtils.showToast(PlaceActivity.this, "正在定位目标地址，请稍后点击确认");
				} else if (address == null || address.length() == 0) {
					ToastUtils.showToast(PlaceActivity.this, "正在定位目标地址，请稍后点击确认");
				} else if (address.contains("东城区南长街8")) {
					ToastUtils.showToast(PlaceActivity.this, "请选择地点");
				} else {
					// Returns name, point_lat, point_lng and cityCode, as the list-item path below.
					intent.putExtra("name", address);
					intent.putExtra("point_lat", selectedPoint.getLatitude());
					intent.putExtra("point_lng", selectedPoint.getLongitude());
					intent.putExtra("cityCode", cityCode);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		// The map is set up only once, on the first call when aMap is still null.
		if (aMap == null) {
			aMap = mapView.getMap();
			setupMap();
		}

		// Reverse-geocode answers for every camera stop come back to this activity through
		// onRegeocodeSearched.
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);

		resultList = (ListView) findViewById(R.id.place_result_list);
		resultAdapter = new StartResultAdapter(getApplicationContext(), resultNames,
				R.layout.listitem_start_result);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes poiItems directly and relies on it staying aligned with
				// resultNames.
				PoiItem item = poiItems.get(position);
				Intent intent = new Intent();
				intent.putExtra("name", item.getTitle());
				intent.putExtra("point_lat", item.getLatLonPoint().getLatitude());
				intent.putExtra("point_lng", item.getLatLonPoint().getLongitude());
				// The city code comes from the last reverse geocode, not from the tapped POI.
				intent.putExtra("cityCode", cityCode);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		searchInput = (EditText) findViewById(R.id.place_input);
		searchButton = (ImageView) findViewById(R.id.place_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPoi();
			}
		});

		currentLocationText = (TextView) findViewById(R.id.place_current_location);
	}

	private void setupMap() {
		// Uses a blank icon, fully transparent stroke and fill colours and zero stroke width, so
		// the user's own position is drawn without a visible marker or accuracy circle.
		MyLocationStyle locationStyle = new MyLocationStyle();
		locationStyle
				.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.blank));
		locationStyle.strokeColor(Color.argb(0, 255, 0, 0));
		locationStyle.radiusFillColor(Color.argb(0, 255, 0, 0));
		locationStyle.strokeWidth(0);
		aMap.setMyLocationStyle(locationStyle);
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// Location is turned on with this activity as the source, so the map calls activate, which
		// starts the location client.
		aMap.setMyLocationEnabled(true);
		// Zoom level 18 is set before the camera listener is attached.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
		aMap.setOnCameraChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops and releases the location client on every pause; startLocating builds a new one
		// the next time activate runs.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes are passed on only while the map has an active callback and the fix itself is not
		// null.
		if (locationChangedListener != null && aMapLocation != null) {
			locationChangedListener.onLocationChanged(aMapLocation);
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
		locationChangedListener = onLocationChangedListener;
		startLocating();
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	/**
	 * Intermediate camera moves are ignored; only the final position in onCameraChangeFinish is
	 * used.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// The camera target is the point the user panned to, and its reverse geocode drives all
		// the selection state.
		LatLonPoint point = CoordinateUtils.toLatLonPoint(cameraPosition.target);
		reverseGeocode(point);
	}

	public void reverseGeocode(final LatLonPoint point) {
		// Searches within a 200 metre radius using the AMap coordinate type; the answer arrives
		// asynchronously in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int errorCode) {
		// Forward-geocode results are only shown in a toast; no call in this class starts a
		// forward geocode.
		if (errorCode == 1000) {
			if (result != null
					&& result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				ToastUtils.showToast(this, "经纬度值:" + address.getLatLonPoint() + "\n位置描述:"
						+ address.getFormatAddress());
			} else {
				ToastUtils.showToastResId(PlaceActivity.this, R.string.no_result);
			}
		} else if (errorCode == 1804) {
			ToastUtils.showToastResId(PlaceActivity.this, R.string.error_network);
		} else if (errorCode == 1002) {
			ToastUtils.showToastResId(PlaceActivity.this, R.string.error_key);
		} else {
			ToastUtils.showToast(this, getString(R.string.error_other) + errorCode);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int errorCode) {
		// Codes are handled the same way in every search callback here: 1000 counts as success,
		// 1804 shows the network error, 1002 shows the key error, and any other code is added to a
		// generic message.
		if (errorCode == 1000) {
			if (result != null
					&& result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();

				// Stored app-wide so that searchPoi can limit keyword searches to this city.
				appContext.setCityCode(regeocodeAddress.getCityCode());
				appContext.setProvince(regeocodeAddress.getProvince());

				// The point is taken from the street number, not from the camera target, so
				// confirming returns the position of the nearest numbered address.
				selectedPoint = regeocodeAddress.getStreetNumber().getLatLonPoint();
				cityCode = regeocodeAddress.getCityCode();
				// Cleared before refilling, so the list only reflects the latest camera position.
				resultNames.clear();
				poiItems.clear();

				// Without roads, the address and label keep their old values. For example,
				// district D, street S, number 8 and neighbourhood N give "DS8(N)", and with no
				// neighbourhood "DS8".
				if (regeocodeAddress.getRoads() != null && regeocodeAddress.getRoads().size() > 0) {
					if (regeocodeAddress.getNeighborhood() != null
							&& regeocodeAddress.getNeighborhood().length() > 0) {
						address =
								regeocodeAddress.getDistrict() + regeocodeAddress
										.getStreetNumber().getStreet()
										+ regeocodeAddress.getStreetNumber().getNumber() + "("
										+ regeocodeAddress.getNeighborhood() + ")";
						currentLocationText.setText(address);
					} else {
						address =
								regeocodeAddress.getDistrict() + regeocodeAddress
										.getStreetNumber().getStreet()
										+ regeocodeAddress.getStreetNumber().getNumber();
						currentLocationText.setText(address);
					}
				}

				// Each POI is added to both lists at the same index, which keeps list clicks
				// aligned.
				for (PoiItem poi : regeocodeAddress.getPois()) {
					resultNames.add(poi.getTitle());
					poiItems.add(poi);
				}

				resultAdapter.setItems(resultNames);
				resultAdapter.notifyDataSetChanged();
			} else {
				ToastUtils.showToastResId(PlaceActivity.this, R.string.no_result);
			}
		} else if (errorCode == 1804) {
			ToastUtils.showToastResId(PlaceActivity.this, R.string.error_network);
		} else if (errorCode == 1002) {
			ToastUtils.showToastResId(PlaceActivity.this, R.string.error_key);
		} else {
			ToastUtils.showToast(this, getString(R.string.error_other) + errorCode);
		}
	}

	/**
	 * 搜索关键词对应的地点
	 */
	public void searchPoi() {
		// The app-wide city code is only set by a successful reverse geocode, so searching is
		// refused until one has finished.
		if (appContext.getCityCode() != null && appContext.getCityCode().length() != 0) {
			String name = searchInput.getText().toString().trim();
			showProgressDialog();
			// Searches the trimmed keyword with no type filter within the stored city, asking only
			// for the first page of five results.
			poiQuery = new PoiSearch.Query(name, "", appContext.getCityCode());
			poiQuery.setPageNum(0);
			poiQuery.setPageSize(5);

			PoiSearch poiSearch = new PoiSearch(this, poiQuery);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.searchPOIAsyn();
		} else {
			ToastUtils.showToast(this, "定位中请稍后重试");
		}
	}

	/**
	 * One dialog is reused; its style and message are set again before each show.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("正在搜索");
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem poiItem, int errorCode) {

	}

	@Override
	public void onPoiSearched(PoiResult result, int errorCode) {
		// Dismissed first, so that every outcome, including errors, closes the spinner.
		dismissProgressDialog();
		if (errorCode == 1000) {
			if (result != null && result.getQuery() != null) {
				if (result.getPois() != null && result.getPois().size() > 0) {
					ArrayList<PoiItem> items = result.getPois();
					// Hits are offered in a dialog, and nothing changes until one is chosen.
					PoiListDialog dialog = new PoiListDialog(PlaceActivity.this, items);
					dialog.setTitle("您要找的起点是:");
					dialog.show();
					dialog.setListener(new PoiListDialog.PoiSelectListener() {
						@Override
						public void onPoiSelected(PoiListDialog dialog, PoiItem item) {
							// A pick clears the nearby list and moves the camera there; the
							// resulting camera-change-finish callback reverse-geocodes the new
							// centre, which replaces selectedPoint and refills the list.
							selectedPoint = item.getLatLonPoint();
							String title = item.getTitle();
							searchInput.setText(title);
							resultNames.clear();
							poiItems.clear();
							resultAdapter.notifyDataSetChanged();
							aMap.moveCamera(CameraUpdateFactory.changeLatLng(CoordinateUtils
									.toLatLng(selectedPoint)));
						}
					});
				} else {
					ToastUtils.showToastResId(PlaceActivity.this, R.string.no_result);
				}
			} else {
				ToastUtils.showToastResId(PlaceActivity.this, R.string.no_result);
			}
		} else if (errorCode == 1804) {
			ToastUtils.showToastResId(PlaceActivity.this, R.string.error_network);
		} else if (errorCode == 1002) {
			ToastUtils.showToastResId(PlaceActivity.this, R.string.error_key);
		} else {
			ToastUtils.showToast(this, getString(R.string.error_other) + errorCode);
		}
	}

	private void startLocating() {
		// The null check stops repeated activate calls from starting a second client; fixes are
		// taken in high-accuracy mode and delivered to onLocationChanged.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			locationClient.setLocationListener(this);
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			locationClient.setLocationOption(locationOption);
			locationClient.startLocation();
		}
	}
}
