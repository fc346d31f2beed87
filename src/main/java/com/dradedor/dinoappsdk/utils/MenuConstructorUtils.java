/*
 * Builds the navigation menu tree from menu items stored in the local database.
 * getMenuRootElements loads the parentless items and wraps each in a MenuElement holding its
 * target type, depth, unread count and children, which getFistonsAndSonsOf builds recursively. It
 * then chooses a home element and rolls unread counts up into submenu-only elements. Both results
 * are returned in a map under the keys "MenuElements" and "MenuHomeItem".
 */
package com.dradedor.dinoappsdk.utils;

import android.content.Context;

import com.dradedor.dinoappsdk.domains.DinoMenuItem;
import com.dradedor.dinoappsdk.domains.MenuElement;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuConstructorUtils {

    /**
     * The checks run in order and the first match wins, so an item with pageId 5 and postId 9 is
     * PAGE. An external item whose url starts with "#" falls through to SUBMENUS_ONLY. termType is
     * read only when pageId is 0, and url only when isExternalWeb is true.
     */
    public static MenuTargetTypeEnum getTargetType(DinoMenuItem dinoMenuItem) {
        MenuTargetTypeEnum type;
        if (dinoMenuItem.pageId != 0 || dinoMenuItem.termType.equals("blogpage"))
            type = MenuTargetTypeEnum.PAGE;
        else if (dinoMenuItem.postId != 0)
            type = MenuTargetTypeEnum.POST;
        else if (dinoMenuItem.termId != 0)
            type = MenuTargetTypeEnum.TERM;
        else if (dinoMenuItem.isExternalWeb && !dinoMenuItem.url.startsWith("#"))
            type = MenuTargetTypeEnum.EXTERNAL_WEB;
        else
            type = MenuTargetTypeEnum.SUBMENUS_ONLY;
        return type;
    }

    /**
     * Returns the item's children, each with its own children already attached; nbParent is the
     * depth given to the direct children, and every deeper level gets one more. An item with wpId
     * -1 gets an empty list and no database query.
     */
    private static ArrayList<MenuElement> getFistonsAndSonsOf(Context context, DinoMenuItem dinoMenuItem, int nbParent) {
        ArrayList<MenuElement> fistonsAndSonsOf = new ArrayList<>();

        if (dinoMenuItem.wpId ==-1)
            return fistonsAndSonsOf;

        ArrayList<DinoMenuItem> fistons = DinoDatabaseUtils.getInstance(context).getMenuFistonsOf(dinoMenuItem);
        for (int i = 0 ; i < fistons.size() ; i++) {
            DinoMenuItem fiston = fistons.get(i);
            MenuElement submenuItem = new MenuElement();
            submenuItem.setDinoMenuItem(fiston);
            submenuItem.setTargetType(getTargetType(fiston));
            submenuItem.setNbParent(nbParent);
            // Children are attached before the unread count is read on the next line, so
            // getNbNoRead receives a fully built element.
            submenuItem.setFistons(getFistonsAndSonsOf(context, fiston, nbParent+1));
            submenuItem.setNbPastille(DinoDatabaseUtils.getInstance(context).getNbNoRead(submenuItem));
            fistonsAndSonsOf.add(submenuItem);
        }

        return fistonsAndSonsOf;
    }

    public static HashMap<String, Object> getMenuRootElements(Context context){
        DinoDatabaseUtils databaseUtils = DinoDatabaseUtils.getInstance(context);
        // A raw map, so the values can be a list or a single element; a null home item is stored
        // as a null value.
        HashMap fragmentDatas = new HashMap();
        ArrayList<MenuElement> menuElementRootElements = new ArrayList<>();
        ArrayList<DinoMenuItem> menuItems = databaseUtils.getMenuItemWithoutParent();

        MenuElement menuHomeItem = null;
        for (DinoMenuItem dinoMenuItem : menuItems) {
            MenuElement menuElementRootElement = new MenuElement();
            menuElementRootElement.setDinoMenuItem(dinoMenuItem);
            menuElementRootElement.setTargetType(getTargetType(dinoMenuItem));
            // Roots sit at depth 0, so their direct children start at 1.
            menuElementRootElement.setFistons(getFistonsAndSonsOf(context, dinoMenuItem, 1));
            menuElementRootElement.setRoot(true);
            menuElementRootElement.setNbParent(0);
            menuElementRootElement.setNbPastille(databaseUtils.getNbNoRead(menuElementRootElement));
            menuElementRootElements.add(menuElementRootElement);
            // The home item is the first root in database order that either targets content or is
            // submenu-only with a custom fragment registered for its wpId; it stays null if no
            // root qualifies.
            if (menuHomeItem == null &&
                    (menuElementRootElement.getTargetType() != MenuTargetTypeEnum.SUBMENUS_ONLY
                    ||
                    (menuElementRootElement.getTargetType() == MenuTargetTypeEnum.SUBMENUS_ONLY
                            && DinoCustomUtils.getMenuFragment(menuElementRootElement.getDinoMenuItem().wpId) != null)
            )
                    )
                menuHomeItem = menuElementRootElement;
        }
        // Runs only after every element in the tree has its own unread count.
        updateNbPastilles(menuElementRootElements);

        fragmentDatas.put("MenuElements",menuElementRootElements);
        fragmentDatas.put("MenuHomeItem",menuHomeItem);

        return fragmentDatas;
    }

    /**
     * A submenu-only element adds the counts of all its descendants to its own. For example, own 1
     * plus children 2 and 3 gives 6. The recursion is then applied to the direct children, so each
     * element is summed once.
     */
    private static void updateNbPastilles(ArrayList<MenuElement> menuElements) {
        for (MenuElement menuElement : menuElements) {
            ArrayList<MenuElement> fistons = getAllFistons(menuElement);
            if (menuElement.getTargetType().equals(MenuTargetTypeEnum.SUBMENUS_ONLY)){
                int nbPastille = menuElement.getNbPastille();
                for (MenuElement fiston : fistons) {
                    nbPastille += fiston.getNbPastille();
                }
                menuElement.setNbPastille(nbPastille);
            }
            // The parent was summed before this call, so it uses its descendants' own counts
            // rather than their rolled-up totals, and nested submenus are not counted twice.
            updateNbPastilles(menuElement.getFistons());
        }
    }

    /**
     * Flattens all descendants, direct children first and then the descendants of each child in
     * order. For A with children B (child C) and D, allFistons starts as [B, D], the grandchildren
     * are [C], and the result is [B, D, C].
     */
    private static ArrayList<MenuElement> getAllFistons(MenuElement menuElement){
        // Copying keeps the addAll below from changing the element's own children list.
        ArrayList<MenuElement> allFistons = new ArrayList<>(menuElement.getFistons());
        ArrayList<MenuElement> allGrandFistons = new ArrayList<>();
        for (MenuElement fiston : allFistons) {
            allGrandFistons.addAll(getAllFistons(fiston));
        }

        allFistons.addAll(allGrandFistons);

        return allFistons;
    }

}
