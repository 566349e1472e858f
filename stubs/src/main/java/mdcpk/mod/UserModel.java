// Replacement for the absent mdcpk library: the logged-in user.
package mdcpk.mod;

import java.util.ArrayList;
import java.util.List;

public class UserModel
{
	/** admin may manage users; reader may only read reports. */
	public enum Role
	{
		admin, user, reader;

		/** The role of that name (case ignored); {@code user} for null or unknown text. */
		public static Role fromString(String s)
		{
			if(s != null)
			{
				for(Role r : values())
				{
					if(r.name().equalsIgnoreCase(s.trim()))
					{
						return r;
					}
				}
			}
			return user;
		}
	}

	private final String sessionId;
	private final String id;
	private final Role role;
	private final String name;
	private final String group;

	public UserModel(String sessionId, String id, Role role, String name, String group)
	{
		this.sessionId = sessionId;
		this.id = id;
		this.role = role;
		this.name = name;
		this.group = group;
	}

	/** The archive DNs of a comma-separated list, trimmed, blanks dropped. */
	public static List<String> str2dns(String s)
	{
		List<String> list = new ArrayList<>();
		if(s != null)
		{
			for(String part : s.split(","))
			{
				if(!part.isBlank())
				{
					list.add(part.trim());
				}
			}
		}
		return list;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getId()
	{
		return id;
	}

	public Role getRole()
	{
		return role;
	}

	public String getName()
	{
		return name;
	}

	public String getGroup()
	{
		return group;
	}

	@Override
	public String toString()
	{
		return id + " (" + name + ", " + role + ")";
	}
}
