package br.com.raldazo.taxifonedriver.service;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The PA (taxi rank) areas: each a polygon with the PA name and its direction ("E" entrance,
 * "S" exit).
 */
public class PaAreasResponse {

    private List<PaArea> areaList;

    /**
     * The areas; empty if none.
     */
    public List<PaArea> getAreaList() {
        return areaList != null ? areaList : new ArrayList<>();
    }

    public static class PaArea {
        public String pa;
        public String direction;
        public List<LatLng> latLngList = new ArrayList<>();
    }
}
