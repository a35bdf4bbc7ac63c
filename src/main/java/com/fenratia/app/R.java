package com.fenratia.app;

public final class R {
  private R() {}
  public static final class drawable {
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_arrow_down= 0x7f080028; /* arrow_down */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_arrow_right= 0x7f080029; /* arrow_right */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_checkmark= 0x7f08002a; /* checkmark */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_error= 0x7f08002b; /* error */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_file= 0x7f08002c; /* file */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_forward= 0x7f08002d; /* forward */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_pkg= 0x7f08002e; /* pkg */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_backicon= 0x7f08002f; /* reactnavigation_elements_backicon */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_backiconmask= 0x7f080030; /* reactnavigation_elements_backiconmask */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_clearicon= 0x7f080031; /* reactnavigation_elements_clearicon */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_closeicon= 0x7f080032; /* reactnavigation_elements_closeicon */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_searchicon= 0x7f080033; /* reactnavigation_elements_searchicon */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_sitemap= 0x7f080034; /* sitemap */
    public static int __p_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_unmatched= 0x7f080035; /* unmatched */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_arrow_down= 0x7f080036; /* arrow_down */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_arrow_right= 0x7f080037; /* arrow_right */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_checkmark= 0x7f080038; /* checkmark */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_error= 0x7f080039; /* error */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_file= 0x7f08003a; /* file */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_forward= 0x7f08003b; /* forward */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_pkg= 0x7f08003c; /* pkg */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_backicon= 0x7f08003d; /* reactnavigation_elements_backicon */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_backiconmask= 0x7f08003e; /* reactnavigation_elements_backiconmask */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_clearicon= 0x7f08003f; /* reactnavigation_elements_clearicon */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_closeicon= 0x7f080040; /* reactnavigation_elements_closeicon */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_reactnavigation_elements_searchicon= 0x7f080041; /* reactnavigation_elements_searchicon */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_sitemap= 0x7f080042; /* sitemap */
    public static int __ps_exporouter56211_77fc9ca2b68d6d700b91e4130e77481b_node_modules_exporouter_assets_unmatched= 0x7f080043; /* unmatched */
    public static int assets_icon= 0x7f080093; /* icon */
    public static int assets_illustrations_croptesting= 0x7f080094; /* croptesting */
    public static int assets_illustrations_howagrodetectworkscvmobile= 0x7f080095; /* howagrodetectworkscvmobile */
    public static int assets_illustrations_howagrodetectworksmobile= 0x7f080096; /* howagrodetectworksmobile */
    public static int assets_illustrations_pesticidedangerdetected= 0x7f080097; /* pesticidedangerdetected */
    public static int assets_illustrations_pesticidenotdetected= 0x7f080098; /* pesticidenotdetected */
    public static int assets_illustrations_soilicon= 0x7f080099; /* soilicon */
    public static int assets_illustrations_soiltesting= 0x7f08009a; /* soiltesting */
    public static int assets_transparent_illustrationnodevicefoundtransparent= 0x7f08009b; /* illustrationnodevicefoundtransparent */
    public static int assets_transparent_illustrationnohistorytransparent= 0x7f08009c; /* illustrationnohistorytransparent */
    public static int assets_transparent_illustrationscanningloadingtransparent= 0x7f08009d; /* illustrationscanningloadingtransparent */
    public static int ic_launcher_background= 0x7f08010d; /* ic_launcher_background */
    public static int rn_edit_text_material= 0x7f0801b2; /* rn_edit_text_material */
    public static int splashscreen_logo= 0x7f0801b4; /* splashscreen_logo */
    private drawable() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port= 0x7f0b0048; /* react_native_dev_server_port */
    private integer() {}
  }
  public static final class mipmap {
    public static int ic_launcher= 0x7f0f0000; /* ic_launcher */
    public static int ic_launcher_foreground= 0x7f0f0001; /* ic_launcher_foreground */
    public static int ic_launcher_monochrome= 0x7f0f0002; /* ic_launcher_monochrome */
    public static int ic_launcher_round= 0x7f0f0003; /* ic_launcher_round */
    private mipmap() {}
  }
  public static final class raw {
    public static int __p_expogooglefontsmaterialsymbols0438_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular= 0x7f110000; /* materialsymbols_400regular */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_200extralight_italic_nunitosans_200extralight_italic= 0x7f110001; /* nunitosans_200extralight_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_200extralight_nunitosans_200extralight= 0x7f110002; /* nunitosans_200extralight */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_300light_italic_nunitosans_300light_italic= 0x7f110003; /* nunitosans_300light_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_300light_nunitosans_300light= 0x7f110004; /* nunitosans_300light */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_400regular_italic_nunitosans_400regular_italic= 0x7f110005; /* nunitosans_400regular_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_400regular_nunitosans_400regular= 0x7f110006; /* nunitosans_400regular */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_500medium_italic_nunitosans_500medium_italic= 0x7f110007; /* nunitosans_500medium_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_500medium_nunitosans_500medium= 0x7f110008; /* nunitosans_500medium */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_600semibold_italic_nunitosans_600semibold_italic= 0x7f110009; /* nunitosans_600semibold_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_600semibold_nunitosans_600semibold= 0x7f11000a; /* nunitosans_600semibold */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_700bold_italic_nunitosans_700bold_italic= 0x7f11000b; /* nunitosans_700bold_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_700bold_nunitosans_700bold= 0x7f11000c; /* nunitosans_700bold */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_800extrabold_italic_nunitosans_800extrabold_italic= 0x7f11000d; /* nunitosans_800extrabold_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_800extrabold_nunitosans_800extrabold= 0x7f11000e; /* nunitosans_800extrabold */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_900black_italic_nunitosans_900black_italic= 0x7f11000f; /* nunitosans_900black_italic */
    public static int __p_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_900black_nunitosans_900black= 0x7f110010; /* nunitosans_900black */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign= 0x7f110011; /* antdesign */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo= 0x7f110012; /* entypo */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons= 0x7f110013; /* evilicons */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather= 0x7f110014; /* feather */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome= 0x7f110015; /* fontawesome */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands= 0x7f110016; /* fontawesome5_brands */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular= 0x7f110017; /* fontawesome5_regular */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid= 0x7f110018; /* fontawesome5_solid */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands= 0x7f110019; /* fontawesome6_brands */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular= 0x7f11001a; /* fontawesome6_regular */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid= 0x7f11001b; /* fontawesome6_solid */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto= 0x7f11001c; /* fontisto */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation= 0x7f11001d; /* foundation */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons= 0x7f11001e; /* ionicons */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons= 0x7f11001f; /* materialcommunityicons */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons= 0x7f110020; /* materialicons */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons= 0x7f110021; /* octicons */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons= 0x7f110022; /* simplelineicons */
    public static int __p_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial= 0x7f110023; /* zocial */
    public static int __ps_expogooglefontsmaterialsymbols0438_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular= 0x7f110024; /* materialsymbols_400regular */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_200extralight_italic_nunitosans_200extralight_italic= 0x7f110025; /* nunitosans_200extralight_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_200extralight_nunitosans_200extralight= 0x7f110026; /* nunitosans_200extralight */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_300light_italic_nunitosans_300light_italic= 0x7f110027; /* nunitosans_300light_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_300light_nunitosans_300light= 0x7f110028; /* nunitosans_300light */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_400regular_italic_nunitosans_400regular_italic= 0x7f110029; /* nunitosans_400regular_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_400regular_nunitosans_400regular= 0x7f11002a; /* nunitosans_400regular */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_500medium_italic_nunitosans_500medium_italic= 0x7f11002b; /* nunitosans_500medium_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_500medium_nunitosans_500medium= 0x7f11002c; /* nunitosans_500medium */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_600semibold_italic_nunitosans_600semibold_italic= 0x7f11002d; /* nunitosans_600semibold_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_600semibold_nunitosans_600semibold= 0x7f11002e; /* nunitosans_600semibold */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_700bold_italic_nunitosans_700bold_italic= 0x7f11002f; /* nunitosans_700bold_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_700bold_nunitosans_700bold= 0x7f110030; /* nunitosans_700bold */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_800extrabold_italic_nunitosans_800extrabold_italic= 0x7f110031; /* nunitosans_800extrabold_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_800extrabold_nunitosans_800extrabold= 0x7f110032; /* nunitosans_800extrabold */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_900black_italic_nunitosans_900black_italic= 0x7f110033; /* nunitosans_900black_italic */
    public static int __ps_expogooglefontsnunitosans042_node_modules_expogooglefonts_nunitosans_900black_nunitosans_900black= 0x7f110034; /* nunitosans_900black */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign= 0x7f110035; /* antdesign */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo= 0x7f110036; /* entypo */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons= 0x7f110037; /* evilicons */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather= 0x7f110038; /* feather */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome= 0x7f110039; /* fontawesome */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands= 0x7f11003a; /* fontawesome5_brands */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular= 0x7f11003b; /* fontawesome5_regular */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid= 0x7f11003c; /* fontawesome5_solid */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands= 0x7f11003d; /* fontawesome6_brands */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular= 0x7f11003e; /* fontawesome6_regular */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid= 0x7f11003f; /* fontawesome6_solid */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto= 0x7f110040; /* fontisto */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation= 0x7f110041; /* foundation */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons= 0x7f110042; /* ionicons */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons= 0x7f110043; /* materialcommunityicons */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons= 0x7f110044; /* materialicons */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons= 0x7f110045; /* octicons */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons= 0x7f110046; /* simplelineicons */
    public static int __ps_expovectoricons1511_e_0abfaf7241474565b62093d5a2d7c676_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial= 0x7f110047; /* zocial */
    public static int assets_sounds_success= 0x7f110048; /* success */
    public static int assets_sounds_warning= 0x7f110049; /* warning */
    public static int keep= 0x7f11004a; /* keep */
    private raw() {}
  }
  public static final class color {
    public static int colorPrimary= 0x7f060032; /* colorPrimary */
    public static int iconBackground= 0x7f06006a; /* iconBackground */
    public static int splashscreen_background= 0x7f0603b5; /* splashscreen_background */
    private color() {}
  }
  public static final class string {
    public static int react_native_dev_server_ip= 0x7f120182; /* react_native_dev_server_ip */
    public static int app_name= 0x7f12001f; /* app_name */
    private string() {}
  }
  public static final class style {
    public static int AppTheme= 0x7f13000d; /* AppTheme */
    public static int Theme_App_SplashScreen= 0x7f130283; /* Theme.App.SplashScreen */
    private style() {}
  }
  public static final class xml {
    public static int file_paths= 0x7f150000; /* file_paths */
    public static int usb_device_filter= 0x7f15000a; /* usb_device_filter */
    private xml() {}
  }
}
