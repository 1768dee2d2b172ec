/*
 * Checks, without Android or the server, that the near search splits libraries into 5 km distance
 * bands, with each band sorted nearest first.
 */
package eco.app.libropia.v2.lib.add;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;

/** Each page of the near search holds the libraries of one 5 km band, nearest first. */
public class LibDistanceCalcTest {

    private static LibLatLngVO lib(String code, double lat, double lng) {
        LibLatLngVO vo = new LibLatLngVO();
        vo.setLibraryCode(code);
        vo.setLibraryName(code);
        vo.setLibraryLatitude(String.valueOf(lat));
        vo.setLibraryLongitude(String.valueOf(lng));
        return vo;
    }

    @Test
    public void librariesAreSplitIntoFiveKilometreBands() {
        ArrayList<LibLatLngVO> libs = new ArrayList<LibLatLngVO>();
        // One degree of latitude is about 111 km, so moving only the latitude from 37.5 gives
        // 0.027 × 111 ≈ 3.0 km, 0.009 × 111 ≈ 1.0 km and 0.063 × 111 ≈ 7.0 km.
        libs.add(lib("far3km", 37.527, 127.0));   // ~3.0 km north
        libs.add(lib("near1km", 37.509, 127.0));  // ~1.0 km
        libs.add(lib("mid7km", 37.563, 127.0));   // ~7.0 km
        LibDistanceCalc calc = new LibDistanceCalc(null, libs);

        // The third argument is the band's outer edge. "5" keeps the 1.0 and 3.0 km libraries in
        // that order, and "10" keeps only the 7.0 km one, so the first band's entries are not
        // repeated.
        ArrayList<LibInfoVO> first = calc.getCalculatedLibList("37.5", "127.0", "5");
        assertEquals(2, first.size());
        assertEquals("near1km", first.get(0).getLibCode());
        assertEquals("far3km", first.get(1).getLibCode());

        ArrayList<LibInfoVO> second = calc.getCalculatedLibList("37.5", "127.0", "10");
        assertEquals(1, second.size());
        assertEquals("mid7km", second.get(0).getLibCode());
    }
}
