/*
 * Plain data holder describing how one ad type behaves on one screen. AdmobAds reads
 * nativePosition and nativeStep to decide on which call an interstitial shows. The full
 * constructor sets both show limits to −1. The no-argument constructor leaves the enum and set
 * fields null and every int at 0, so setters must fill it in.
 */
package net.velneno.uanews.ads.model;

import java.util.Set;

public class AdBehavior {
    private AdType type;
    private AdView view;
    /**
     * May be null, as in the default behavior ApplicationAds creates.
     */
    private Set<AdPosition> positions;

    private int nativePosition;
    private int nativeStep;

    private int dayShowLimit;
    private int sessionShowLimit;

    public AdBehavior() {

    }

    public AdBehavior(AdType type, AdView view, Set<AdPosition> positions, int nativePosition, int nativeStep) {
        this.type = type;
        this.view = view;
        this.positions = positions;
        this.nativePosition = nativePosition;
        this.nativeStep = nativeStep;
        this.dayShowLimit = -1;
        this.sessionShowLimit = -1;
    }

    public AdType getType() {
        return type;
    }

    public void setType(AdType type) {
        this.type = type;
    }

    public AdView getView() {
        return view;
    }

    public void setView(AdView view) {
        this.view = view;
    }

    public Set<AdPosition> getPositions() {
        return positions;
    }

    public void setPositions(Set<AdPosition> positions) {
        this.positions = positions;
    }

    public int getNativePosition() {
        return nativePosition;
    }

    public void setNativePosition(int nativePosition) {
        this.nativePosition = nativePosition;
    }

    public int getNativeStep() {
        return nativeStep;
    }

    public void setNativeStep(int nativeStep) {
        this.nativeStep = nativeStep;
    }

    public int getDayShowLimit() {
        return dayShowLimit;
    }

    public void setDayShowLimit(int dayShowLimit) {
        this.dayShowLimit = dayShowLimit;
    }

    public int getSessionShowLimit() {
        return sessionShowLimit;
    }

    public void setSessionShowLimit(int sessionShowLimit) {
        this.sessionShowLimit = sessionShowLimit;
    }
}
