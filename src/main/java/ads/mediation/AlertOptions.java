/*
 * Holds the settings for one alert: title, description, icon text, and the hidden, checked,
 * cancelable and primary flags, all read and written through plain getters and setters. The nested
 * Builder gathers the same values and copies them into a new instance when build() is called.
 */
package ads.mediation;

/**
 * Options describing an alert.
 **/
public class AlertOptions {

    public String title;
    public String description;

    public boolean checked;
    public boolean hidden;

    public boolean cancelable;
    /**
     * A directly constructed instance starts with primary false, while one from the Builder starts
     * with it true.
     */
    public boolean primary;

    public String icon;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Only title and hidden have chained setters. The other fields are public and are assigned
     * directly before build().
     */
    public static class Builder {
        public String title;
        public String description;
        public String icon;

        public boolean checked;
        public boolean hidden;

        public boolean cancelable;
        // Options are primary unless stated otherwise.
        public boolean primary = true;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call returns a new instance holding a snapshot of all seven fields. Changing the
         * builder afterwards leaves options already built unchanged, so one builder can produce
         * several variants.
         */
        public AlertOptions build() {
            AlertOptions buttonOptions = new AlertOptions();
            buttonOptions.setTitle(title);
            buttonOptions.setIcon(icon);
            buttonOptions.setDescription(description);
            buttonOptions.setChecked(checked);
            buttonOptions.setHidden(hidden);
            buttonOptions.setCancelable(cancelable);
            buttonOptions.setPrimary(primary);
            return buttonOptions;
        }

        public Builder withHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }
    }
}
