/*
 * Part of the AMap stand-ins (the AMap SDK answers from AMap's servers, which are not reachable here):
 * the small place list shipped as amap/places.txt. The location client, geocode, reverse geocode and
 * POI search stand-ins answer from it.
 */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceList {
    /** A point farther than this from every listed place lies outside the list's cities. */
    public static final double AREA_RADIUS_METERS = 50000;
    private static final double EARTH_RADIUS_METERS = 6371000;
    private static List<Place> places;

    private PlaceList() {
    }

    /** One line of the list. */
    public static final class Place {
        public final String province;
        public final String city;
        public final String cityCode;
        public final String district;
        public final String adCode;
        public final String township;
        public final String street;
        public final String number;
        public final String name;
        public final String type;
        public final double latitude;
        public final double longitude;
        final int index;

        Place(String[] f, int index) {
            province = f[0];
            city = f[1];
            cityCode = f[2];
            district = f[3];
            adCode = f[4];
            township = f[5];
            street = f[6];
            number = f[7];
            name = f[8];
            type = f[9];
            latitude = Double.parseDouble(f[10]);
            longitude = Double.parseDouble(f[11]);
            this.index = index;
        }

        /** A city or district rather than a place in it. */
        public boolean isArea() {
            return type.contains("普通地名");
        }

        public String formatAddress() {
            return province + (city.equals(province) ? "" : city) + district + township + street + number;
        }

        public LatLonPoint point() {
            return new LatLonPoint(latitude, longitude);
        }

        public double distanceTo(double lat, double lng) {
            return distance(latitude, longitude, lat, lng);
        }

        /** This place as a search result. */
        public PoiItem toPoiItem() {
            PoiItem item = new PoiItem(point(), name, street + number);
            item.setTypeDes(type);
            item.setProvinceName(province);
            item.setCityCode(cityCode);
            item.setAdName(district);
            item.setAdCode(adCode);
            return item;
        }
    }

    public static synchronized List<Place> places() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = PlaceList.class.getResourceAsStream("/amap/places.txt")) {
                if (in == null) {
                    throw new IllegalStateException("amap/places.txt is not on the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        list.add(new Place(line.split("\\|", -1), list.size()));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * The places (not areas) within radius metres of the point, nearest first; withNumber keeps only
     * those with a street number.
     */
    public static List<Place> around(final double lat, final double lng, double radius, boolean withNumber) {
        List<Place> found = new ArrayList<>();
        for (Place p : places()) {
            if (!p.isArea() && (!withNumber || !p.number.isEmpty()) && p.distanceTo(lat, lng) <= radius) {
                found.add(p);
            }
        }
        Collections.sort(found, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(a.distanceTo(lat, lng), b.distanceTo(lat, lng));
            }
        });
        return found;
    }

    /** The nearest place with a street number, or null outside the list's cities. */
    public static Place nearestAddress(double lat, double lng) {
        List<Place> found = around(lat, lng, AREA_RADIUS_METERS, true);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the place lies in city, given by name (with or without its suffix), city code or area code. */
    public static boolean inCity(Place p, String city) {
        if (city == null || city.trim().isEmpty()) {
            return true;
        }
        String c = city.trim();
        return c.equals(p.cityCode) || c.equals(p.adCode) || (!p.city.isEmpty() && p.city.startsWith(c))
                || (!p.district.isEmpty() && p.district.startsWith(c));
    }

    /**
     * POI search: the places (not areas) of city whose name, street, district or city holds keyword;
     * those whose name holds it come first, an exact name first of all.
     */
    public static List<Place> search(String keyword, String city) {
        return match(keyword, city, false);
    }

    /** Geocoding: areas and places of city matching the name, in the same order as search. */
    public static List<Place> geocode(String name, String city) {
        return match(name, city, true);
    }

    private static List<Place> match(String keyword, String city, boolean withAreas) {
        final String k = keyword == null ? "" : keyword.trim();
        List<Place> found = new ArrayList<>();
        if (k.isEmpty()) {
            return found;
        }
        for (Place p : places()) {
            if ((withAreas || !p.isArea()) && inCity(p, city) && score(p, k) < 3) {
                found.add(p);
            }
        }
        Collections.sort(found, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                int s = Integer.compare(score(a, k), score(b, k));
                return s != 0 ? s : Integer.compare(a.index, b.index);
            }
        });
        return found;
    }

    /** 0 exact name, 1 name holds the keyword (or the keyword the name), 2 address holds it, 3 no match. */
    private static int score(Place p, String k) {
        if (p.name.equals(k)) {
            return 0;
        }
        if (p.name.contains(k) || (p.isArea() && k.contains(p.name))) {
            return 1;
        }
        if (p.street.contains(k) || p.district.contains(k) || p.city.contains(k) || p.formatAddress().contains(k)) {
            return 2;
        }
        return 3;
    }
}
