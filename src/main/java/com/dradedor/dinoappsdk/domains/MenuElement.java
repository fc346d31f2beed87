/*
 * Node of a menu tree that wraps a DinoMenuItem with a target type, an icon value, a child list, a
 * root flag and two counters. All of these are exposed through plain getters and setters with no
 * checks or derived values.
 */
package com.dradedor.dinoappsdk.domains;

import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;

import java.util.ArrayList;

public class MenuElement {
    private int icon;
    private DinoMenuItem dinoMenuItem;
    private MenuTargetTypeEnum targetType;
    /**
     * Child nodes. This stays null until setFistons is called, so callers walking the tree must
     * handle null.
     */
    private ArrayList<MenuElement> fistons;
    private boolean isRoot = false;
    private int nbParent = 0;
    private int nbPastille = 0;

    public MenuElement() {
    }

    public DinoMenuItem getDinoMenuItem() {
        return dinoMenuItem;
    }

    public void setDinoMenuItem(DinoMenuItem dinoMenuItem) {
        this.dinoMenuItem = dinoMenuItem;
    }

    public MenuTargetTypeEnum getTargetType() {
        return targetType;
    }

    public void setTargetType(MenuTargetTypeEnum targetType) {
        this.targetType = targetType;
    }

    public ArrayList<MenuElement> getFistons() {
        return fistons;
    }

    public void setFistons(ArrayList<MenuElement> fistons) {
        this.fistons = fistons;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean root) {
        isRoot = root;
    }

    public int getNbParent() {
        return nbParent;
    }

    public void setNbParent(int nbParent) {
        this.nbParent = nbParent;
    }

    public int getNbPastille() {
        return nbPastille;
    }

    public void setNbPastille(int nbPastille) {
        this.nbPastille = nbPastille;
    }

    @Override
    public String toString() {
        // Returns the wrapped item's title, so it throws NullPointerException when no DinoMenuItem
        // has been set.
        return dinoMenuItem.title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
