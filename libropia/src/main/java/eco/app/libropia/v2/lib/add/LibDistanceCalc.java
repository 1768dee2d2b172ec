/*
 * Filters and sorts a fixed list of library coordinates by distance from a given point.
 * getCalculatedLibList parses the inputs, measures each library in kilometres with
 * LocationCalculator, keeps those in the requested band and copies their fields into LibInfoVO
 * results. Results stay in ascending distance because each one is inserted into two parallel lists
 * at its sorted position.
 */
package eco.app.libropia.v2.lib.add;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import eco.app.libropia.v2.common.util.LocationCalculator;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;

/**
 * 주변 도서관 검색. 서버에서 받은 도서관 좌표 목록으로 현재 위치에서의 거리를 계산해, 요청한 거리 구간
 * (distance - 5km 초과 ~ distance km 이하)에 드는 도서관을 가까운 순으로 돌려준다. 구간은 5km 씩
 * 늘어나므로 페이지마다 새 도서관만 나온다.
 */
public class LibDistanceCalc {

    /** 한 번에 늘리는 검색 거리 (km) */
    private static final int DISTANCE_STEP = 5;

    private final ArrayList<LibLatLngVO> libLatLngList;
    private final LocationCalculator calculator = new LocationCalculator();

    public LibDistanceCalc(Context context, ArrayList<LibLatLngVO> libLatLngList) {
        // A null list becomes empty, so every search then returns an empty result; the context is
        // not kept.
        this.libLatLngList = libLatLngList != null ? libLatLngList : new ArrayList<LibLatLngVO>();
    }

    public ArrayList<LibInfoVO> getCalculatedLibList(String latitude, String longitude, String distance) {
        ArrayList<LibInfoVO> result = new ArrayList<LibInfoVO>();
        // Runs parallel to result, so distances.get(i) is the distance of result.get(i); it is
        // used only to find insertion points.
        final ArrayList<Double> distances = new ArrayList<Double>();
        double lat, lng, max;
        try {
            lat = Double.parseDouble(latitude);
            lng = Double.parseDouble(longitude);
            max = Double.parseDouble(distance);
        } catch (NumberFormatException e) {
            // An unparsable or null coordinate or distance gives an empty list rather than an
            // error.
            return result;
        } catch (NullPointerException e) {
            return result;
        }
        // The band is (max - 5, max]. For distance "5", min is 0, and the min > 0 check then keeps
        // even a library at 0 km.
        double min = max - DISTANCE_STEP;

        for (LibLatLngVO lib : libLatLngList) {
            double libLat, libLng;
            try {
                libLat = Double.parseDouble(lib.getLibraryLatitude());
                libLng = Double.parseDouble(lib.getLibraryLongitude());
            } catch (NumberFormatException e) {
                // A library with missing or unparsable coordinates is skipped on its own, and the
                // rest are still measured.
                continue;
            } catch (NullPointerException e) {
                continue;
            }
            double km = calculator.getDistance(lat, lng, libLat, libLng, "K");
            if (Double.isNaN(km)) {
                km = 0; // acos of a value just above 1 for the same point
            }
            // With distance "10", a library at 3 km is dropped because it is within 5, one at 7 km
            // is kept, and one at 12 km is dropped.
            if (km > max || (min > 0 && km <= min)) {
                continue;
            }
            LibInfoVO info = new LibInfoVO();
            info.setLibName(lib.getLibraryName());
            info.setLibCode(lib.getLibraryCode());
            info.setYnSeat(lib.getIsSeatServiceYn());
            info.setYnBookSearch(lib.getIsSearchYn());
            info.setYnEbook(lib.getIsEbookServiceYn());
            info.setYnAgree(lib.getIsJoinYn());
            info.setYnUnited(lib.getIsUnitedYn());
            info.setLatitude(lib.getLibraryLatitude());
            info.setLongitude(lib.getLibraryLongitude());
            // Shown with one decimal using US formatting, so 7.26 becomes "7.3km".
            info.setDistanceDetail(String.format(Locale.US, "%.1fkm", km));
            int at = 0;
            // Linear search for the first larger distance. Equal distances go after earlier ones,
            // so ties keep list order. For example, distances [2.0, 6.5] with km 4.0 give at = 1.
            while (at < distances.size() && distances.get(at) <= km) {
                at++;
            }
            distances.add(at, km);
            result.add(at, info);
        }
        return result;
    }
}
