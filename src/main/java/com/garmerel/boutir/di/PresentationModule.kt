/*
 * Registers the app's view model definitions with Koin so that screens get their view models by
 * type instead of building them. presentationModule wraps a single call to
 * presentationModuleDefinition, which adds one viewModel entry per definition object to the
 * receiving Module. Once a Koin application has loaded the module, a screen's lookup is matched to
 * the entry whose definition returns the requested class. That definition then builds the instance
 * from the screen's parameters and other Koin bindings. Nothing here holds state; the only
 * ordering need is that the module is loaded before any screen asks for a view model.
 */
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
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin resolves view models by their class, so a screen can only ask for a type listed here.
 * Asking for a view model that is not declared makes Koin throw at lookup time, when the screen
 * first opens, not when the app starts. The order of the entries has no effect on lookup.
 * Adds no bindings of its own; every definition comes from presentationModuleDefinition.
 */
val presentationModule = module {
    // Runs the definitions with this module as receiver, so every viewModel call below lands in
    // presentationModule. The module is built once, when this top-level val is first initialised.
    presentationModuleDefinition()
}

/**
 * An extension on Module rather than code inline in the module block, so the same set of
 * definitions can be applied to any Module receiver. Calling it twice on one module would register
 * every type twice.
 */
fun Module.presentationModuleDefinition() {
    // Each definition is the view model's factory (the *Factory, *Definition and
    // PresentationModuleLambda* files of this package): it takes the values that the screen passes
    // with parametersOf, in the order the factory reads them, and gets repositories from Koin. The
    // lambda runs only when no instance exists yet in the requesting ViewModelStoreOwner. Later
    // lookups from the same owner return the stored instance until that owner is cleared.
    viewModel(definition = HomePageViewModelFactory)
    // viewModel's type parameter is not written, so Kotlin infers it from the definition's
    // declared return type. The registered key is therefore whatever class that object builds,
    // whatever name the object itself carries.
    viewModel(definition = OrderListViewModelFactory)
    // No entry passes a qualifier, so a plain type lookup can reach each view model class through
    // only one definition. A second entry that builds the same class would collide, and whether
    // Koin overrides or rejects it depends on the application's override setting.
    viewModel(definition = ProductListViewModelDefinition)
    viewModel(definition = PeopleHomeViewModelDefinition)
    viewModel(definition = CategoryManagerViewModelDefinition)
    // PresentationModuleLambda6's name gives no hint of its type. The view model it registers is
    // known only from its return type, so check that before adding another entry that might build
    // the same class.
    viewModel(definition = PresentationModuleLambda6)
    viewModel(definition = SubCategoryManagerViewModelFactory)
    viewModel(definition = EditSubCategoryViewModelFactory)
    viewModel(definition = EditSubCategoryDetailViewModelDefinition)
    viewModel(definition = SubCategoryReorderViewModelFactory)
    viewModel(definition = SubCateAddProductViewModelFactory)
    viewModel(definition = EditSubCateProductsViewModelFactory)
    viewModel(definition = AssignCategoriesViewModelFactory)
    viewModel(definition = AssignSubCateViewModelFactory)
    // Entries are independent: a definition runs only when its own type is requested. A
    // constructor that throws here breaks only the screen that asks for that type, not app
    // start-up.
    viewModel(definition = ChangeCountryViewModelFactory)
    // Where a screen hands arguments through parametersOf, the caller and the definition must
    // agree on count and position. For example, if a definition reads index 1 and the screen
    // passes one value, Koin throws when the screen first resolves the view model.
    viewModel(definition = CreateFBAdTypeMenuViewModelFactory)
    viewModel(definition = CreateAdSelectProductViewModelFactory)
    viewModel(definition = CreateFacebookAdViewModelFactory)
    viewModel(definition = CreateFacebookAdDetailVMFactory)
    viewModel(definition = SettingFacebookAdViewModelFactory)
    viewModel(definition = SettingAudienceMenuViewModelFactory)
    viewModel(definition = SettingChoiceAudienceViewModelDefinition)
    viewModel(definition = EasySettingAudienceViewModelDefinition)
    viewModel(definition = ChangeAudiencesViewModelDefinition)
    viewModel(definition = ChangeAudiencesForEasySettingViewModelDefinition)
    viewModel(definition = TotalChooseAudienceViewModelDefinition)
    viewModel(definition = EditOtherAudienceViewModelDefinition)
    viewModel(definition = CreateFBAdSelectProductViewModelDefinition)
    viewModel(definition = CreateAdViewAllProductViewModelDefinition)
    viewModel(definition = SettingFBEViewModelDefinition)
    // If a definition fetches repositories or other bindings with get(), every type it requests
    // must be declared in a module loaded alongside this one. Otherwise the lookup fails at the
    // same point, when the screen first resolves the view model.
    viewModel(definition = CreditManagerViewModelDefinition)
    viewModel(definition = TopUpCreditSummaryViewModelDefinition)
    viewModel(definition = ConnectFBCreateAcViewModelDefinition)
    viewModel(definition = SettingAdAccountViewModelDefinition)
    viewModel(definition = ApPerformanceDetailViewModelDefinition)
    viewModel(definition = GoogleAdSetUpCheckingViewModelDefinition)
    viewModel(definition = CreateGAdSelectItemViewModelDefinition)
    viewModel(definition = ConnectGoogleViewModelDefinition)
    viewModel(definition = SettingMerchantCenterViewModelDefinition)
    viewModel(definition = CheckTaskListViewModelDefinition)
    viewModel(definition = CreateGoogleAdViewModelDefinition)
    viewModel(definition = SettingAdDetailViewModelDefinition)
    viewModel(definition = SettingBudgetDurationViewModelDefinition)
    viewModel(definition = GoogleAdsPerformanceViewModelDefinition)
    viewModel(definition = GoogleAdDetailViewModelDefinition)
    // A definition builds a new instance whenever an owner with no stored instance asks for one.
    // State that several screens must share therefore has to live in a binding the definitions
    // fetch, not in the view model itself.
    viewModel(definition = DeliveryInformationViewModelDefinition)
    viewModel(definition = DomesticMailingBasicViewModelDefinition)
    viewModel(definition = DMShipAnyServiceViewModelDefinition)
    viewModel(definition = RegisterShipAnyViewModelDefinition)
    viewModel(definition = DomesticPickUpBasicViewModelDefinition)
    viewModel(definition = LockerOptionViewModelDefinition)
    viewModel(definition = AlfredLockerViewModelDefinition)
    viewModel(definition = LockerLifeOptionViewModelDefinition)
    viewModel(definition = InternationalDeliveryViewModelDefinition)
    // PresentationModuleLambda55 through PresentationModuleLambda69 are fifteen consecutive
    // entries whose names carry no type. Renaming or removing one drops the registration for
    // whatever class it returns, and the screen using that class fails only when it is opened.
    viewModel(definition = PresentationModuleLambda55)
    viewModel(definition = PresentationModuleLambda56)
    viewModel(definition = PresentationModuleLambda57)
    viewModel(definition = PresentationModuleLambda58)
    viewModel(definition = PresentationModuleLambda59)
    viewModel(definition = PresentationModuleLambda60)
    viewModel(definition = PresentationModuleLambda61)
    viewModel(definition = PresentationModuleLambda62)
    viewModel(definition = PresentationModuleLambda63)
    viewModel(definition = PresentationModuleLambda64)
    viewModel(definition = PresentationModuleLambda65)
    viewModel(definition = PresentationModuleLambda66)
    viewModel(definition = PresentationModuleLambda67)
    viewModel(definition = PresentationModuleLambda68)
    viewModel(definition = PresentationModuleLambda69)
    // Deleting an entry causes no compile error, because registrations are looked up by type at
    // runtime. The missing binding shows up only when a screen asks for it, so search for
    // injections of the returned class before removing a line.
    viewModel(definition = FireworkTemplateViewModelFactory)
    viewModel(definition = INAAnterajaViewModelFactory)
    viewModel(definition = XenditDetailViewModelFactory)
    // Parameters given at lookup are used only when the instance is first created for that owner.
    // A later lookup from the same owner with different parameters gets the existing instance,
    // which keeps its original values.
    viewModel(definition = MemberSearchViewModelFactory)
    viewModel(definition = InstagramSettingViewModelFactory)
    viewModel(definition = InstagramOauthViewModelFactory)
    viewModel(definition = ImportProductFromIgSelectItemsViewModelFactory)
    // HomeViewModelFactory is a separate definition from HomePageViewModelFactory at the top of
    // the list. The two would conflict only if both returned the same class.
    viewModel(definition = HomeViewModelFactory)
    viewModel(definition = OfferRequirementViewModelFactory)
    viewModel(definition = CampaignAddProductViewModelFactory)
    viewModel(definition = CampaignProductOptionViewModelFactory)
    viewModel(definition = CouponInfoViewModelFactory)
    viewModel(definition = CouponOfferRequirementViewModelFactory)
    viewModel(definition = TierOfferRequirementViewModelFactory)
    viewModel(definition = CouponPaymentOptionViewModelFactory)
    // Instances are kept per owner, so two screens that are different owners each get their own
    // instance from this definition, even when they pass the same parameters.
    viewModel(definition = CommonSummaryViewModelDefinition)
    viewModel(definition = NewPromotionListViewModelDefinition)
    viewModel(definition = OrderDetailsViewModelDefinition)
    viewModel(definition = EditRecipientInfoViewModelDefinition)
    viewModel(definition = CreditHistoryExportViewModelDefinition)
    viewModel(definition = UserAccountNewViewModelDefinition)
    // To add a screen, declare its definition and append one viewModel line here. viewModel
    // accepts only definitions whose return type is a ViewModel subclass, so a definition
    // returning anything else is rejected at compile time.
    viewModel(definition = GoogleMCPreviewModelDefinition)
    viewModel(definition = GMCVerifyPhoneMenuViewModelDefinition)
    viewModel(definition = GMCVerifyPhoneViewModelDefinition)
    // Last entry. The function returns Unit, and its only effect is the definitions it has added
    // to the receiving module.
    viewModel(definition = EditReturnPolicyTemplateViewModelDefinition)
}
