/*
 * Records one saved article-list target (term, target id and type, title, menu flag) plus the row
 * to scroll back to, as kept in the activity's navigation list.
 */
package com.dradedor.dinoappsdk.fragments;

import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;

public class ArticlePreviewFragmentNavigation {

    public Term term ;
    public long targetId ;
    public boolean postFromMenu ;
    public MenuTargetTypeEnum targetTypeEnum ;

    public int lastIndex ;
    public String title ;

    public ArticlePreviewFragmentNavigation(Term term, long targetId, MenuTargetTypeEnum targetTypeEnum, boolean postFromMenu, String title) {
        this.term = term ;
        this.targetId = targetId ;
        this.postFromMenu = postFromMenu ;
        this.title = title ;
        this.targetTypeEnum = targetTypeEnum ;
    }

    /**
     * Equality uses only targetId and targetTypeEnum, so entries for the same target compare equal
     * whatever their term, title, menu flag or lastIndex.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArticlePreviewFragmentNavigation)) return false;
        ArticlePreviewFragmentNavigation that = (ArticlePreviewFragmentNavigation) o;
        if (targetId != that.targetId) return false;
        return targetTypeEnum == that.targetTypeEnum;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves (targetId 5 gives 5),
        // then mixes in the enum hash, consistent with equals.
        int result = (int) (targetId ^ (targetId >>> 32));
        result = 31 * result + (targetTypeEnum != null ? targetTypeEnum.hashCode() : 0);
        return result;
    }
}
