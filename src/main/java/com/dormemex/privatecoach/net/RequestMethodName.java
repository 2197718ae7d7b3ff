/*
 * Relative action paths that WebServicesThread appends to a base address by plain string
 * concatenation. The paths have no leading separator, so the base must supply it.
 */
package com.dormemex.privatecoach.net;

/**
 * Names mostly mirror RequestCommand, but GET_CARTYPE pairs with GETCARTYPE and COACHONANDOFFLINE
 * serves both online and offline. FORGET_GETCODE has no command code of its own.
 */
public interface RequestMethodName {
	/** 登录 */
	public String LOGIN = "privatecoach/privatecoach_login.action";

	/** 注册 */
	public String REGISTER = "privatecoach/Privatecoachreg.action";

	/** 获取验证码 */
	public String GET_CHECK_CODE = "privatecoach/privatecoach_getCode.action";

	/** 获取场地信息 */
	public String GET_SPACES = "privatecoach/getallspace.action";

	/** 教练提交审核 */
	public String AUTHENTICATION = "privatecoach/accreditation.action";

	/** 订单初始化--今日订单 */
	public String TODAYORDER = "PrivateCoachOrder/privateCoach_OrderListToDay.action";

	/** 订单初始化--全部订单 */
	public String ALLORDER = "PrivateCoachOrder/privateCoach_OrderList.action";

	/** 获取个人详细信息 */
	public String PERSONINFO = "privatecoach/queryPrivate_coach_users.action";

	/** 根据科目获取车型 */
	public String GET_CARTYPE = "privatecoach/getprivate_cartypebysubject.action";

	/** 订单信息 */
	public String ORDERINFO = "PrivateCoachOrder/privateCoach_OrderListmess.action";

	/** 上线、下线 */
	public String COACHONANDOFFLINE = "privatecoach/private_coach_online.action";

	/** 抢单 */
	public String GETORDER = "PrivateCoachOrder/private_coach_GrabASingle.action";

	/** 开始学车 */
	public String STARTSTUDY = "PrivateCoachOrder/beginDriving.action";

	/** 图片上传 */
	public String UPLOADIMGURL = "privatecoach/modifyprivatecoachlogo.action";

	/** 结束学车--结算 */
	public String ENDSTUDY = "PrivateCoachOrder/endDriving.action";

	/** 获取验证码--重置密码 */
	public String FORGET_GETCODE = "privatecoach/privatecoach_getCodeforgetpass.action";

	/** 重置密码 */
	public String RESET_PASSWORD = "privatecoach/forgetpassword.action";

	/** 我的账户信息 */
	public String MYACCOUNTINFO = "privatecoach/getMonkeySomething.action";

	/** 绑定银行卡 */
	public String ADDNEWCARD = "privatecoach/bankCardBoundPrivateCoach.action";

	/** 提现 */
	public String TIXIAN = "privatecoach/withdrawDeposit.action";

	/** 根据银行卡账号获取银行卡名称 */
	public String GETBANKNAME = "privatecoach/bankOfDeposit.action";

	/** 获取绑定银行卡的信息 */
	public String GETBINDCARDINFO = "privatecoach/getprivatecoachBankMessage.action";
}
