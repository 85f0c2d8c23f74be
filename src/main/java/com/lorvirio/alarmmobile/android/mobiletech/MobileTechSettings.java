package com.lorvirio.alarmmobile.android.mobiletech;

import com.lorvirio.alarmmobile.core.util.StringUtils;

import net.java.belralin.obfuscate.ObfuscatedString;

public class MobileTechSettings {

    /*
    site url's
     */
    public static final String baseLocalUrl = "https://local-server.example";
    /**
     * Must stay declared above baseDevUrl: static fields are set in text order, and reading it
     * through the class name before it is set would give null.
     */
    private static final String devServer = new ObfuscatedString(new long[]{1543273510750808727L, -2957548362719527882L,
            7566662132445023760L, -2449232737918825054L, 258039667337648562L, 8473496981748212714L,
            -4362714048294693000L}).toString();
    private static final String baseDevUrl = new StringBuilder("https://")
            .append(!StringUtils.isNullOrEmpty("") ? "" : MobileTechSettings.devServer).toString();
    private static final String baseTestUrl = "https://" + new ObfuscatedString(new long[]{5172544021207044876L,
            8127896161479255795L, -1350080547023510752L, 1454367993487052258L, 1516663399191762161L,
            -4634344534007954331L, 169341453281628630L}).toString();
    private static final String baseProductionUrl = "https://" + new ObfuscatedString(new long[]{-301478795000075974L,
            87586914229343708L, 3036544994946494916L, -8582479600068425551L, 7089046278950517670L,
            -8081859562996775659L}).toString();
    private static final String baseDevB36Url = "https://" + new ObfuscatedString(new long[]{-3243737770091841251L,
            -155414474065218452L, 5837137538675766868L, -6305816662931834185L, -837500799790539453L,
            -6402212280812676448L}).toString();
    private static final String baseTestB36Url = "https://" + new ObfuscatedString(new long[]{-7837113138881812380L,
            -9117079482029627248L, 7271513845095191911L, -5759745242141681038L, -2072845209528038709L,
            -8520444420445140082L}).toString();
    private static final String baseProductionB36Url = "https://" + new ObfuscatedString(new long[]{-3233996104009457497L,
            -3035747264397146179L, -1723204516168375677L, -7611268055437935952L}).toString();

    /**
     * The path pieces below are joined to a host with nothing added in between, so any separator
     * must come from the pieces themselves.
     */
    private static final String servletPathSSO = new ObfuscatedString(new long[]{-6714264575588176997L,
            6779618943460330681L, 6225811531451338831L, -7373260036693603873L, -6461951136658443070L}).toString();
    private static final String servletPath = new ObfuscatedString(new long[]{2821156573374364837L,
            5559853509231621505L}).toString();
    private static final String b36ServletPath = new ObfuscatedString(new long[]{7748592081062106278L,
            2556573227766774599L, -6947813836353936804L}).toString();
    private static final String b36ServletSubpath = new ObfuscatedString(new long[]{-1881143905685554312L,
            -5116509150431618331L, -369486545631302101L}).toString();

    public static final String tokenSSOLandingPage = "/SSOLoginRedirect.aspx";

    /*
    mobileWebServices url's
     */
    public static final String baseMobileWebServicesDevUrl = "https://" + new ObfuscatedString(new long[]{2031911971853356642L,
            5413972239916412513L, -5397005915878140307L, 160391248531247308L, -989967397740179773L}).toString();
    public static final String baseMobileWebServicesTestUrl = "https://" + new ObfuscatedString(new long[]{-2338647770394492439L,
            6789910470579718584L, 8727121794158367708L, -8940907754947963952L, 4924151413811054326L,
            -7954043999882481350L}).toString();
    private static final String baseMobileWebServicesProductionUrl = "https://" + new ObfuscatedString(new long[]{2275888787871935340L,
            -282749785577100252L, 5137361956840562128L, 6119516917906383640L, 8890837628212343042L,
            7353136436995658768L}).toString();
    private static final String baseMobileWebServicesDebugUrl = new ObfuscatedString(new long[]{4397103203651255652L,
            4206494059771162652L, -9031949405250006380L}).toString();

    private static final String mobileWebServicesServletPath = new ObfuscatedString(new long[]{1290918139255725926L,
            -2792893700735494125L, 2666767220917785543L}).toString();
    private static final String mobileWebServicesSubmitServletSubpath = new ObfuscatedString(new long[]{-5615141306519907801L,
            6348967454399879957L, -5225492103934359385L, -6687574355177447559L}).toString();


    /*
    getters for urls/paths
     */
    public static String getBaseMobileTechUrl(){
        // Comparing two different string literals is false, so the production host is returned.
        if ("mobileTech".equals("b36")) return baseProductionB36Url;
        return baseProductionUrl;
    }

    public static String getMobileTechUrl() {
        // Gives the production host followed by servletPathSSO.
        if ("mobileTech".equals("b36")) return getBaseMobileTechUrl() + b36ServletPath + b36ServletSubpath;
        return getBaseMobileTechUrl() + servletPathSSO;
    }

    public static String getMobileTechUrlDeepLink() {
        // Differs from getMobileTechUrl only in using servletPath instead of servletPathSSO.
        if ("mobileTech".equals("b36")) return getBaseMobileTechUrl() + b36ServletPath + b36ServletSubpath;
        return getBaseMobileTechUrl() + servletPath;
    }

    public static String getMobileWebServicesUrl(){
        // Production host, then servlet path, then submit subpath; MobileTech passes this URL to
        // each LegacyRequestProcessor it builds.
        return baseMobileWebServicesProductionUrl + mobileWebServicesServletPath +  mobileWebServicesSubmitServletSubpath;
    }
}
