/*
 * Builds each camera command as one URL string: the shared prefix, a command number, and for
 * settings a par value fixed by the constant. Callers send these strings unchanged, except
 * SET_DATE and SET_TIME, which need a value appended.
 */
package com.example.administrator.dazhi_dvr.common.constant;

/**
 * @功能：记录仪命令地址 (the camera's command URLs; the camera answers XML &lt;Function&gt;)
 */
public class Constant {

    /**
     * Every constant below starts with this prefix and adds only the command part, so the host and
     * query form are defined in one place.
     */
    private static final String CMD = "http://192.168.1.254/?custom=1&cmd=";

    // 状态 (Status[1]: 1 = recording), 卡状态 (Value: 1 = card in), 文件列表, 版本 (String)
    public static final String CHECK_STATE = CMD + "3014";
    public static final String CARD_STATE = CMD + "3024";
    public static final String VIDEO_LIST = CMD + "3015";
    public static final String BAN_BEN = CMD + "3012";

    // 录像 / 模式 / 拍照
    public static final String START_MOVIE_RECORD = CMD + "2001&par=1";
    public static final String STOP_MOVIE_RECORD = CMD + "2001&par=0";
    public static final String MODE_PHOTO = CMD + "3001&par=0";
    public static final String MODE_VIDEO = CMD + "3001&par=1";
    public static final String TAKE_PHOTO = CMD + "1001";

    // 日期 yyyy-MM-dd, 时间 HH:mm:ss
    public static final String SET_DATE = CMD + "3005&str=";
    /**
     * Like SET_DATE, this ends with an empty str parameter, so the caller appends the value in the
     * format noted above; sent alone, it carries no value.
     */
    public static final String SET_TIME = CMD + "3006&str=";

    public static final String DEFAULT_SET = CMD + "3011";
    public static final String FORMAT_CARD = CMD + "3010&par=1";

    // 分辨率
    public static final String VIDEO_1080 = CMD + "2002&par=0";
    public static final String VIDEO_720 = CMD + "2002&par=1";

    // 循环录像时长 1/2/3/5/10 分钟 (cmd=3033 reads it back as 0..4)
    public static final String SUBSECTION_1 = CMD + "2003&par=0";
    /**
     * The par value is the option's index, not its minutes: SUBSECTION_5 sends par=3 and
     * SUBSECTION_10 sends par=4.
     */
    public static final String SUBSECTION_2 = CMD + "2003&par=1";
    public static final String SUBSECTION_3 = CMD + "2003&par=2";
    public static final String SUBSECTION_5 = CMD + "2003&par=3";
    public static final String SUBSECTION_10 = CMD + "2003&par=4";

    /**
     * Each on/off pair below differs only in par, which is 1 for on and 0 for off.
     */
    public static final String HDR_ON = CMD + "2004&par=1";
    public static final String HDR_OFF = CMD + "2004&par=0";
    public static final String MOTION_ON = CMD + "2006&par=1";
    public static final String MOTION_OFF = CMD + "2006&par=0";
    public static final String AUDIO_ON = CMD + "2007&par=1";
    public static final String AUDIO_OFF = CMD + "2007&par=0";
    public static final String DATE_ON = CMD + "2008&par=1";
    public static final String DATE_OFF = CMD + "2008&par=0";

    // 重力感应
    public static final String GSENSOR_OFF = CMD + "2011&par=0";
    /**
     * par rises from 0 to 3 in the order off, low, mid, high.
     */
    public static final String GSENSOR_LOW = CMD + "2011&par=1";
    public static final String GSENSOR_MID = CMD + "2011&par=2";
    public static final String GSENSOR_HIGH = CMD + "2011&par=3";

    public static final String ADAS_ON = CMD + "2020&par=1";
    public static final String ADAS_OFF = CMD + "2020&par=0";
    public static final String PARKINGMONITORING_ON = CMD + "2021&par=1";
    public static final String PARKINGMONITORING_OFF = CMD + "2021&par=0";

    // 音量
    public static final String VOLUME_HIGH = CMD + "2022&par=2";
    /**
     * Unlike the on/off pairs, the volume par counts down through this list: high is 2 and low is
     * 0.
     */
    public static final String VOLUME_MID = CMD + "2022&par=1";
    public static final String VOLUME_LOW = CMD + "2022&par=0";
}
