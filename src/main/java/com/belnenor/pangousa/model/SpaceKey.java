/*
 * A map key combining a city id and a space id, with equals and hashCode kept consistent.
 */
package com.belnenor.pangousa.model;

public class SpaceKey {
    public int cityId;	
    public String spaceId;


    public SpaceKey(int cityId, String spaceId) {
        this.cityId = cityId;
        this.spaceId = spaceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SpaceKey) {
            return (cityId == ((SpaceKey) obj).cityId) && spaceId.equals(((SpaceKey) obj).spaceId);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Equal keys share cityId and spaceId, so they give the same sum: (3, "A") hashes to
        // "A".hashCode() + 3 = 65 + 3 = 68.
        return spaceId.hashCode() + cityId;
    }
}
