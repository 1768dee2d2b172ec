package eco.app.libropia.v2.common.util;

public class LocationCalculator {
    public double getDistance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        if (unit.equals("K")) {
            dist = dist * 1.609344;
        } else if(unit.equals("N")) {
            dist = dist * 0.8684;
        }
        return dist;

    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad / Math.PI * 180.0);
    }

    public double bearingP1toP2(double latitude_1, double longitude_1, double latitude_2, double longitude_2) {
        // 현재 위치 : 위도나 경도는 지구 중심을 기반으로 하는 각도이기 때문에 라디안 각도로 변환한다.
        double curLatRadian = latitude_1 * (Math.PI / 180);
        double curLonRadian = longitude_1 * (Math.PI / 180);

        // 목표 위치 : 위도나 경도는 지구 중심을 기반으로 하는 각도이기 때문에 라디안 각도로 변환한다.
        double destLatRadian = latitude_2 * (Math.PI / 180);
        double destLonRadian = longitude_2 * (Math.PI / 180);

        // 현재 위치와 목표 위치간의 거리 (radian distance)
        double radian_distance = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(curLatRadian) * Math.sin(destLatRadian) + Math.cos(curLatRadian) * Math.cos(destLatRadian)
                * Math.cos(curLonRadian - destLonRadian))));

        // 현재 위치에서 목표 위치까지의 방위 계산 (radian Bearing)
        double cosBearing = (Math.sin(destLatRadian) - Math.sin(curLatRadian) * Math.cos(radian_distance))
                / (Math.cos(curLatRadian) * Math.sin(radian_distance));
        double radianBearing = Math.acos(Double.isNaN(cosBearing) ? 1.0 : Math.max(-1.0, Math.min(1.0, cosBearing)));// acos의 결과는 360분법의 각도가 아닌 radian(호도)값이다.

        double true_bearing;

        // acos로 구해진 방위는 0~180도 이므로
        // 실제 방위에 맞도록 처리해준다.
        if (Math.sin(destLonRadian - curLonRadian) < 0) {
            true_bearing = radianBearing * (180 / Math.PI);
            true_bearing = 360 - true_bearing;
        } else {
            true_bearing = radianBearing * (180 / Math.PI);
        }
        return true_bearing;
    }

    public double getX(double distance, double degree) {
        double radianDegree = degree * Math.PI / 180.0;
        double x = distance * Math.sin(radianDegree);
        return x;
    }

    public double getY(double distance, double degree) {
        double radianDegree = degree * Math.PI / 180.0;
        double y = distance * Math.cos(radianDegree);
        return y;
    }
}
