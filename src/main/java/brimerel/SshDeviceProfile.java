/*
 * Holds what one configuration entry says about a device. This is a rule mapping each command to a
 * Term of regular expressions its output is checked against, plus capability names mapped to
 * Capacity records and an optional prompt. SshConfig fills it through addRuleTerm and addCapacity.
 * Callers walk commands and capability names with the getFirst/getNext pairs, which keep one
 * stored iterator per map, and test command output with validateByRule.
 */
package brimerel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SshDeviceProfile
{
	public class Capacity
	{
		public Capacity()
		{
			
		}
		
		public Capacity(String cmd, String parser, String prefix, String suffix)
		{
			this.cmd = cmd;
			this.parser = parser;
			this.prefix = prefix;
			this.suffix = suffix;
		}
		
		public String getCmd() {
			return cmd;
		}

		public void setCmd(String cmd) {
			this.cmd = cmd;
		}

		public String getParser() {
			return parser;
		}

		public void setParser(String parser) {
			this.parser = parser;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getSuffix() {
			return suffix;
		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}

		private String cmd = "";
		private String parser = "";
		private String prefix = "";
		private String suffix = "";
	}

	public class Term
	{
		private List<String> regExpList;
		
		public Term(List<String> regExpList)
		{
			this.regExpList = regExpList;
		}
		
		public void setRegExpList(List<String> regExpList)
		{
			this.regExpList = regExpList;
		}
		
		/**
		 * Returns true as soon as any expression's first match is non-empty. An empty list gives
		 * false. For example, "x86" on "Linux x86_64" matches. "\\d*" on "abc" fails, because its
		 * first find is an empty match at index 0.
		 */
		public boolean validateValue(String value)
		{
			for (String regExp : regExpList)
			{
				Pattern p = Pattern.compile(regExp);
				Matcher m = p.matcher(value);
				if ( m.find() && !"".equals(m.group()) )
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	private HashMap<String, Term> rule;
	private HashMap<String, Capacity> capabilities;
	private Iterator<String> ruleKeyIterator;
	private Set<String> ruleKeySet;
	private Iterator<String> capKeyIterator;
	
	private String prompt = null;
	
	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}
	
	public String getPrompt()
	{
		return this.prompt;
	}

	public SshDeviceProfile()
	{
		rule = new HashMap<String, Term>();
		capabilities = new HashMap<String, Capacity>();
	}
	
	public void addRuleTerm(String cmd, List<String> regExpList)
	{
		Term term = new Term(regExpList);
		rule.put(cmd, term);
	}
	
	public void addCapacity(String name, String prefix, String suffix, String cmd, String parser)
	{
		Capacity capacity = new Capacity(cmd, parser, prefix, suffix);
		capabilities.put(name, capacity);
	}
	
	/**
	 * HashMap key order is unspecified, so "first" is not the order the terms were added. A null
	 * key would read the same as an empty rule.
	 */
	public String getFirstTermCmd()
	{
		ruleKeySet = rule.keySet();
		ruleKeyIterator = ruleKeySet.iterator();
		if ( ruleKeyIterator.hasNext() )
		{
			String cmd = ruleKeyIterator.next();
			if ( cmd != null)
			{
				return cmd;
			}
		}
		
		return null;
	}
	
	/**
	 * Call getFirstTermCmd first, because the iterator is null until then. Adding terms between
	 * the two calls makes the HashMap iterator throw ConcurrentModificationException.
	 */
	public String getNextTermCmd()
	{
		if ( ruleKeyIterator.hasNext() )
		{
			String cmd = ruleKeyIterator.next();
			if ( cmd != null)
			{
				return cmd;
			}
		}
		
		return null;
	}
	
	public Set<String> getTermCmdSet()
	{
		return rule.keySet();
	}
	
	/**
	 * cmd must be a key of the rule, for example one returned by getFirstTermCmd. An unknown
	 * command leaves term null.
	 */
	public boolean validateByRule(String cmd, String value)
	{
		Term term = rule.get(cmd);
		return term.validateValue(value);
	}
	
	public String getFirstCapabilityName()
	{
		capKeyIterator = capabilities.keySet().iterator();
		if ( capKeyIterator.hasNext() )
		{
			String name = capKeyIterator.next();
			if ( name != null)
			{
				return name;
			}
		}
		
		return null;
	}
	
	/**
	 * Depends on getFirstCapabilityName having set capKeyIterator, and returns null once the names
	 * are exhausted.
	 */
	public String getNextCapabilityName()
	{
		if ( capKeyIterator.hasNext() )
		{
			String name = capKeyIterator.next();
			if ( name != null)
			{
				return name;
			}
		}
		
		return null;
	}
	
	public Capacity getCapacityContentByName(String name)
	{
		return capabilities.get(name);
	}
	
	/**
	 * Replaces both maps rather than clearing them. Iterators already handed out keep walking the
	 * old maps, and the prompt is left unchanged.
	 */
	public void cleanall()
	{
		rule = new HashMap<String, Term>();
		capabilities = new HashMap<String, Capacity>();
	}
}
