/*
 * Runs both registration hooks on construction; subclasses override them.
 */
package com.landavik;

public class AbstractRegistration {
    public AbstractRegistration() {
        this.registerActions();
        this.registerSearchUIs();
    }

    public void registerActions(){};

    public void registerSearchUIs(){};
}
