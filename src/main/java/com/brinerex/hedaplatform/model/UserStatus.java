/*
 * Wraps one nullable Boolean, app, set by the only constructor and changeable through setApp.
 */
package com.brinerex.hedaplatform.model;

public class UserStatus {
    public UserStatus(Boolean app){
        this.app=app;
    }
    public Boolean getApp() {
        return app;
    }

    public void setApp(Boolean app) {
        this.app = app;
    }

    private Boolean app;

}
