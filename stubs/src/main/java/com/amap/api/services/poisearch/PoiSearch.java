/*
 * Stand-in for the AMap search SDK's PoiSearch (the real SDK asks AMap's servers, not reachable here):
 * keyword search in a city answered from the place list (PlaceList, name match first), paged as the
 * query asks (page numbers from 0). Results reach the listener on the main thread.
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.SearchAnswer;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        /** keyword, category (the stand-in's places are not searched by category), city as a name, city code or area code. */
        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Private in this stub, whereas the SDK's PoiSearch offers searchPOI as a public blocking
     * call.
     */
    private PoiResult searchPOI() throws AMapException {
        if (query == null || query.getQueryString() == null || query.getQueryString().trim().isEmpty()) {
            throw AMapException.invalidParams();
        }
        List<PlaceList.Place> found = PlaceList.search(query.getQueryString(), query.getCity());
        int size = Math.max(1, query.getPageSize());
        int from = Math.max(0, query.getPageNum()) * size;
        ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = from; i < found.size() && i < from + size; i++) {
            page.add(found.get(i).toPoiItem());
        }
        return new PoiResult(query, page);
    }

    public void searchPOIAsyn() {
        // The search runs on the main thread in this stub, whereas the SDK searches on a worker
        // thread and only delivers the result on the main thread.
        SearchAnswer.answer(this::searchPOI, (result, code) -> {
            if (listener != null) {
                listener.onPoiSearched(result, code);
            }
        });
    }
}
