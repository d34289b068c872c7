package com.garmerel.boutir.di

import com.garmerel.boutir.activity.credit.viewModels.CreditHistoryExportViewModel
import com.garmerel.boutir.activity.credit.viewModels.CreditManagerViewModel
import com.garmerel.boutir.activity.credit.viewModels.TopUpCreditSummaryViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.CreateFacebookAdDetailVM
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.CreateFacebookAdViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.SettingAudienceMenuViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.SettingFacebookAdViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ApPerformanceDetailViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ChangeAudiencesForEasySettingViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ChangeAudiencesViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdSelectProductViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdViewAllProductViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateFBAdSelectProductViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateFBAdTypeMenuViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.EasySettingAudienceViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.EditOtherAudienceViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.SettingChoiceAudienceViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.TotalChooseAudienceViewModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels.ConnectFBCreateAcViewModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels.SettingAdAccountViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditBotReplyViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMessengerBotKeywordViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMessengerBotMessageViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMsgAddProductViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.FBPostLiveListViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotDetailViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotMenuViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotPerformanceViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotSetUpReplyViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.SetupMessengerViewModel
import com.garmerel.boutir.activity.google.viewModels.CheckTaskListViewModel
import com.garmerel.boutir.activity.google.viewModels.ConnectGoogleViewModel
import com.garmerel.boutir.activity.google.viewModels.CreateGAdSelectItemViewModel
import com.garmerel.boutir.activity.google.viewModels.CreateGoogleAdViewModel
import com.garmerel.boutir.activity.google.viewModels.GMCVerifyPhoneMenuViewModel
import com.garmerel.boutir.activity.google.viewModels.GMCVerifyPhoneViewModel
import com.garmerel.boutir.activity.google.viewModels.GoogleAdDetailViewModel
import com.garmerel.boutir.activity.google.viewModels.GoogleAdSetUpCheckingViewModel
import com.garmerel.boutir.activity.google.viewModels.GoogleAdsPerformanceViewModel
import com.garmerel.boutir.activity.google.viewModels.GoogleMCPreviewModel
import com.garmerel.boutir.activity.google.viewModels.SettingAdDetailViewModel
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationViewModel
import com.garmerel.boutir.activity.google.viewModels.SettingMerchantCenterViewModel
import com.garmerel.boutir.activity.launch.country.viewModel.ChangeCountryViewModel
import com.garmerel.boutir.activity.order.viewModels.EditRecipientInfoViewModel
import com.garmerel.boutir.activity.order.viewModels.OrderDetailsViewModel
import com.garmerel.boutir.activity.order.viewModels.OrderListViewModel
import com.garmerel.boutir.activity.people.viewModels.MemberSearchViewModel
import com.garmerel.boutir.activity.people.viewModels.PeopleHomeViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.AssignCategoriesViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.AssignSubCateViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.CategoryManagerViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.CategoryReorderViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCateProductsViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCategoryDetailViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCategoryViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.SubCateAddProductViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.SubCategoryManagerViewModel
import com.garmerel.boutir.activity.product.category.viewmodels.SubCategoryReorderViewModel
import com.garmerel.boutir.activity.product.viewModels.ImportProductFromIgSelectItemsViewModel
import com.garmerel.boutir.activity.product.viewModels.InstagramOauthViewModel
import com.garmerel.boutir.activity.product.viewModels.InstagramSettingViewModel
import com.garmerel.boutir.activity.product.viewModels.ProductListViewModel
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.CampaignAddProductViewModel
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.CampaignProductOptionViewModel
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.OfferRequirementViewModel
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.TierOfferRequirementViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.AtomeSettingViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.INAAnterajaViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.PaymentViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.XenditDetailViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.YedPayChangeMethodViewModel
import com.garmerel.boutir.activity.store.viewmodels.AlfredLockerViewModel
import com.garmerel.boutir.activity.store.viewmodels.DMShipAnyServiceViewModel
import com.garmerel.boutir.activity.store.viewmodels.DeliveryInformationViewModel
import com.garmerel.boutir.activity.store.viewmodels.DomesticMailingBasicViewModel
import com.garmerel.boutir.activity.store.viewmodels.DomesticPickUpBasicViewModel
import com.garmerel.boutir.activity.store.viewmodels.EditAirMailDeliveryViewModel
import com.garmerel.boutir.activity.store.viewmodels.EditOtherDeliveryViewModel
import com.garmerel.boutir.activity.store.viewmodels.EditReturnPolicyTemplateViewModel
import com.garmerel.boutir.activity.store.viewmodels.FireworkTemplateViewModel
import com.garmerel.boutir.activity.store.viewmodels.HomePageViewModel
import com.garmerel.boutir.activity.store.viewmodels.InternationalDeliveryViewModel
import com.garmerel.boutir.activity.store.viewmodels.LockerLifeOptionViewModel
import com.garmerel.boutir.activity.store.viewmodels.LockerOptionViewModel
import com.garmerel.boutir.activity.store.viewmodels.RegisterShipAnyViewModel
import com.garmerel.boutir.activity.store.viewmodels.SettingFBEViewModel
import com.garmerel.boutir.activity.viewmodels.CommonSummaryViewModel
import com.garmerel.boutir.activity.viewmodels.CouponInfoViewModel
import com.garmerel.boutir.activity.viewmodels.CouponOfferRequirementViewModel
import com.garmerel.boutir.activity.viewmodels.CouponPaymentOptionViewModel
import com.garmerel.boutir.activity.viewmodels.HomeViewModel
import com.garmerel.boutir.activity.viewmodels.NewPromotionListViewModel
import com.garmerel.boutir.activity.viewmodels.UserAccountNewViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin resolves view models by their class, so a screen can only ask for a type listed here.
 * Asking for a view model that is not declared makes Koin throw at lookup time, when the screen
 * first opens, not when the app starts. The order of the entries has no effect on lookup.
 */
val presentationModule = module {
    // Every lambda here calls a no-argument constructor and ignores Koin's parameters. Values
    // passed with parametersOf at the call site are dropped, and no get() calls are made, so none
    // of these classes receive injected dependencies. Adding a constructor parameter to one of
    // these classes breaks only its own line, which must then supply the value. The lambda runs
    // only when no instance exists yet in the requesting ViewModelStoreOwner. Later lookups from
    // the same owner return the stored instance until that owner is cleared.
    viewModel { HomePageViewModel() }
    viewModel { OrderListViewModel() }
    viewModel { ProductListViewModel() }
    viewModel { PeopleHomeViewModel() }
    viewModel { CategoryManagerViewModel() }
    viewModel { CategoryReorderViewModel() }
    viewModel { SubCategoryManagerViewModel() }
    viewModel { EditSubCategoryViewModel() }
    viewModel { EditSubCategoryDetailViewModel() }
    viewModel { SubCategoryReorderViewModel() }
    viewModel { SubCateAddProductViewModel() }
    viewModel { EditSubCateProductsViewModel() }
    viewModel { AssignCategoriesViewModel() }
    viewModel { AssignSubCateViewModel() }
    viewModel { ChangeCountryViewModel() }
    viewModel { CreateFBAdTypeMenuViewModel() }
    viewModel { CreateAdSelectProductViewModel() }
    viewModel { CreateFacebookAdViewModel() }
    // The viewModel DSL accepts only ViewModel subtypes, so this class must extend ViewModel even
    // though its name ends in VM. Screens have to request it under this exact class name.
    viewModel { CreateFacebookAdDetailVM() }
    viewModel { SettingFacebookAdViewModel() }
    viewModel { SettingAudienceMenuViewModel() }
    viewModel { SettingChoiceAudienceViewModel() }
    viewModel { EasySettingAudienceViewModel() }
    viewModel { ChangeAudiencesViewModel() }
    viewModel { ChangeAudiencesForEasySettingViewModel() }
    viewModel { TotalChooseAudienceViewModel() }
    viewModel { EditOtherAudienceViewModel() }
    viewModel { CreateFBAdSelectProductViewModel() }
    viewModel { CreateAdViewAllProductViewModel() }
    viewModel { SettingFBEViewModel() }
    viewModel { CreditManagerViewModel() }
    viewModel { TopUpCreditSummaryViewModel() }
    viewModel { ConnectFBCreateAcViewModel() }
    viewModel { SettingAdAccountViewModel() }
    viewModel { ApPerformanceDetailViewModel() }
    viewModel { GoogleAdSetUpCheckingViewModel() }
    viewModel { CreateGAdSelectItemViewModel() }
    viewModel { ConnectGoogleViewModel() }
    viewModel { SettingMerchantCenterViewModel() }
    viewModel { CheckTaskListViewModel() }
    viewModel { CreateGoogleAdViewModel() }
    viewModel { SettingAdDetailViewModel() }
    viewModel { SettingBudgetDurationViewModel() }
    viewModel { GoogleAdsPerformanceViewModel() }
    viewModel { GoogleAdDetailViewModel() }
    viewModel { DeliveryInformationViewModel() }
    viewModel { DomesticMailingBasicViewModel() }
    viewModel { DMShipAnyServiceViewModel() }
    viewModel { RegisterShipAnyViewModel() }
    viewModel { DomesticPickUpBasicViewModel() }
    viewModel { LockerOptionViewModel() }
    viewModel { AlfredLockerViewModel() }
    viewModel { LockerLifeOptionViewModel() }
    viewModel { InternationalDeliveryViewModel() }
    viewModel { EditOtherDeliveryViewModel() }
    viewModel { EditAirMailDeliveryViewModel() }
    viewModel { PaymentViewModel() }
    viewModel { YedPayChangeMethodViewModel() }
    viewModel { AtomeSettingViewModel() }
    viewModel { MessengerBotMenuViewModel() }
    viewModel { FBPostLiveListViewModel() }
    viewModel { MessengerBotSetUpReplyViewModel() }
    viewModel { EditBotReplyViewModel() }
    viewModel { EditMessengerBotKeywordViewModel() }
    viewModel { EditMessengerBotMessageViewModel() }
    viewModel { EditMsgAddProductViewModel() }
    viewModel { MessengerBotPerformanceViewModel() }
    viewModel { MessengerBotDetailViewModel() }
    viewModel { SetupMessengerViewModel() }
    viewModel { FireworkTemplateViewModel() }
    viewModel { INAAnterajaViewModel() }
    viewModel { XenditDetailViewModel() }
    viewModel { MemberSearchViewModel() }
    viewModel { InstagramSettingViewModel() }
    viewModel { InstagramOauthViewModel() }
    viewModel { ImportProductFromIgSelectItemsViewModel() }
    // HomeViewModel and HomePageViewModel are separate definitions with separate instances. A
    // screen that requests one never receives the other, and they share no state through this
    // module.
    viewModel { HomeViewModel() }
    viewModel { OfferRequirementViewModel() }
    viewModel { CampaignAddProductViewModel() }
    viewModel { CampaignProductOptionViewModel() }
    viewModel { CouponInfoViewModel() }
    viewModel { CouponOfferRequirementViewModel() }
    viewModel { TierOfferRequirementViewModel() }
    viewModel { CouponPaymentOptionViewModel() }
    viewModel { CommonSummaryViewModel() }
    viewModel { NewPromotionListViewModel() }
    viewModel { OrderDetailsViewModel() }
    viewModel { EditRecipientInfoViewModel() }
    viewModel { CreditHistoryExportViewModel() }
    viewModel { UserAccountNewViewModel() }
    // GoogleMCPreviewModel is also registered through viewModel, so it is bound to a
    // ViewModelStoreOwner and outlives configuration changes like the other entries. It is not
    // created fresh on every injection.
    viewModel { GoogleMCPreviewModel() }
    viewModel { GMCVerifyPhoneMenuViewModel() }
    viewModel { GMCVerifyPhoneViewModel() }
    // A new view model should be added as another viewModel line with its import. Whether two
    // screens share one instance depends on the owner used at lookup, such as an activity versus a
    // fragment. This declaration does not control that, so sharing is decided by the caller.
    viewModel { EditReturnPolicyTemplateViewModel() }
}
