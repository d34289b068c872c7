package com.garmerel.boutir.manager;

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel;
import com.garmerel.boutir.activity.product.models.ProductModel;
import com.garmerel.boutir.model.BudgetDurationModel;

import java.util.List;

/**
 * What an ad-creation flow offers its screens: input limits, the chosen products or category, and
 * the default budget. Keeps how the product set was last chosen and whether the product list must
 * be loaded again.
 */
public abstract class CreateAdProtocol {

    private boolean isReloadProduct = false;

    private ChangeProductSetType changeProductSetType = ChangeProductSetType.normal;

    public void setReloadProduct(boolean reloadProduct) {
        isReloadProduct = reloadProduct;
    }

    public ChangeProductSetType getChangeProductSetType() {
        return changeProductSetType;
    }

    public void setChangeProductSetType(ChangeProductSetType changeProductSetType) {
        this.changeProductSetType = changeProductSetType;
    }

    public abstract int getAdDescDisplayLineCount();

    public abstract int getAdNameMaxInputCount();

    public abstract int getAdDescMaxInputCount();

    public abstract List<ProductModel> getSelectedProducts();

    public abstract BudgetDurationModel getCreateAdBudgetDuration();

    public abstract CategoryTreeModel getCheckChildCategory();

    public abstract void confirmChangeCategory(CategoryTreeModel selectCategory, boolean isReSetData);

    public abstract void confirmChangeAllProduct(boolean isReSetData);

    public abstract void onResetCreateAdProductData();
}
