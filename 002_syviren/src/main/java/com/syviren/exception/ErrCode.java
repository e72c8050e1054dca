package com.syviren.exception;

/**
 * Codes are negative and grouped by range: -14xx concentrator, -11xxx and -30200 meter-reading
 * commands, -12xxx remote control, -13xxx upgrade. COM_DEV_OFFLINE and CRW_DEV_OFFLINE are both
 * -1408, so their value alone cannot tell them apart. These are boxed Integer values, so compare
 * them with equals(), because == is false for an equal value boxed elsewhere.
 */
public class ErrCode {

    /* 集中器 */
    public final static Integer CRW_UNKNOW = -1400, // *集中器未知异常
            CRW_COM_OFFLINE = -1402, // *集中器未联网
            CRW_SESSION_NULL = -1403, // *集中器SESSION不存在

            CRW_CMD_TIMEOUT = -1406, // *集中器命令超时
            CRW_CMD_CONTENT_NULL = -1414, // *抄读内容为空
            CRW_CMD_OVERFLOW = -1430, // *表号,模块号超过最大数量

            CRW_DEV_OFFLINE = -1408, // *集中器下的设备离线
            CRW_DEV_UNKNOW_PROTOCOL = -1499, // 仪表规约未解析

            CRW_3761_UNKNOW_TYPE = -1432, // *3761通讯类型未知
            CRW_MQ_SEND = -1434, // *集中器MQ数据转发失败
            CRW_SOCKET_FORMAT = -1439,// *socket交换数据格式错误,DS,CJ交互
            CRW_SOCKET_LOCK = -1440,// socket链接锁
            CRW_SOCKET_NOSERVER = -1441,// *socket没有服务
            CRW_SOCKET_TIMEOUT = -1442,// *socket响应超时

            CRW_DEVICEID_NOT = -1444, // *地址, 345协议没有下发地址
            CRW_ADDR_NOT = -1445, // *终端地址没有下发
            CRW_FIELD_NOT = -1446, // *通道类型，DA\DT \DA
            CRW_PARAMS_NOT = -1447, // *参数选项不存在,操作类型,1\2\3\
            CRW_INIT_PROTOCOL = -1449;// *集中器协议初始化

    /* 抄表指令 */
    public final static Integer COM_CMD_TIMEOUT = -30200, // *集中器命令超时
            COM_CMD_CONTENT_NULL = -11002, // *指令字符串长度为0
            COM_SESSION_NULL = -11004, // *集中器SESSION不存在
            COM_SESSION_EXITS = -11005, // *抄表指令正在执行中
            COM_DEV_OFFLINE = -1408, // *获取集中器下的终端失败
            COM_CRW_OFFLINE = -11007; // *集中器离线

    /* 远程控制 */
    public final static Integer RFN_CONTENT_NULL = -12001, // *远程控制,抄读内容为空
            RFN_TYPE_UNKNOW = -12002, // *远程控制，下发类型未知
            RFN_CON_PARAM = -12003, // *远程控制，参数为空
            RFN_CON_INFO = -12004, // *远程控制，远程控制下发信息为空
            RFN_CON_POINT = -12005, // *远程控制命令下发失败
            RFN_INHEPLC_START = -12101;// *INHEPLC下发失败,系统异常

    /* 升级 */
    public final static Integer UPG_CONTENT_NULL = -13001, // *内容为空
            UPG_TYPE_UNKNOW = -13002, // *下发类型未知
            UPG_NO_TASK = -13003;// *系统内不存在升级

}
