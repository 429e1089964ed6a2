package com.selbevia.midunovel.view.video.model;

import java.util.List;

public class AppStateRequest {
   private List<AppStateItem> apps;

    public List<AppStateItem> getApps() {
        return apps;
    }

    public static class AppStateItem {
        private String name;

        public String getName() {
            return name;
        }
    }
}
