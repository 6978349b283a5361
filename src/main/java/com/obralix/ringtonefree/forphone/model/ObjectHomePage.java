/*
 * Mutable home-page state: whether loading has finished, whether the home page is showing for the
 * first time, and the current page index. The setters return this for chaining.
 */
package com.obralix.ringtonefree.forphone.model;

public class ObjectHomePage {
    /**
     * Initial state is not loaded, first showing true, and page 0.
     */
    private boolean isLoadDone = false;
    private boolean isFirstShowHomepage = true;
    private int pageHome = 0;

    public int getPageHome() {
        return pageHome;
    }

    public boolean isFirstShowHomepage() {
        return isFirstShowHomepage;
    }

    public boolean isLoadDone() {
        return isLoadDone;
    }

    public ObjectHomePage setFirstShowHomepage(boolean isFirstShowHomepage) {
        this.isFirstShowHomepage = isFirstShowHomepage;
        return this;
    }

    public ObjectHomePage setLoadDone(boolean loadDone) {
        isLoadDone = loadDone;
        return this;
    }

    public ObjectHomePage setPageHome(int pageHome) {
        this.pageHome = pageHome;
        return this;
    }
}
