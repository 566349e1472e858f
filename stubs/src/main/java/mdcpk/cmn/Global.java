// Replacement for the absent mdcpk library: process-wide state (login user, app mode).
package mdcpk.cmn;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.mod.UserModel;

public class Global
{
	private static final Logger log = LoggerFactory.getLogger(Global.class);
	private static final String KEY_INSTITUTION = "mView/user/institutionName";
	private static final Global instance = new Global();

	private volatile UserModel loginUsr;
	private volatile Enums.APP_MODE appMode = Enums.APP_MODE.normal;

	private Global()
	{
	}

	public static Global getInstance()
	{
		return instance;
	}

	/** The logged-in user, or null before a login. */
	public UserModel getLoginUsr()
	{
		return loginUsr;
	}

	/** Replaces the login user; the password, the DNs and the password expiry are not kept. */
	public void setLoginUsr(String sessionId, String id, String pw, String role, String name, String group,
			List<String> dns, int pwExpiration)
	{
		loginUsr = new UserModel(sessionId, id, UserModel.Role.fromString(role), name, group);
		log.info("Login user {}", loginUsr);
	}

	public Enums.APP_MODE getAppMode()
	{
		return appMode;
	}

	public void setAppMode(Enums.APP_MODE mode)
	{
		appMode = mode == null ? Enums.APP_MODE.normal : mode;
	}

	/** True when the app mode switches AI off. */
	public boolean isBusAiDisabled()
	{
		return appMode.hasFeature(Enums.APP_MODE.AppFeature.DISABLE_AI);
	}

	/** The institution chosen in the settings ({@code mView/user/institutionName}), "" when none. */
	public String getInstitutionName()
	{
		return Config.getInstance().getString(KEY_INSTITUTION);
	}

	/** Records that a report of that kind was saved. */
	public void notifyReportSaved(String reportType)
	{
		log.info("Report saved: {}", reportType);
	}

	public void notifyReportSaved(Enums.ReportSaveType type)
	{
		notifyReportSaved(type.name());
	}
}
