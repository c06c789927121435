/*
 * Finds the plug-in's XML configuration file and turns it into a list of SshDeviceProfile objects,
 * one per accepted entry. It also holds static descriptors for SSH entity properties and node
 * capabilities. readConfig builds the file path from a system property and passes it to
 * parseConfigFile. parseConfigFile walks every entry element, skips entries whose type does not
 * match the filter, and fills each profile with its prompt, rule terms and capabilities. Both
 * helpers look only at direct element children and compare tag names ignoring case. Any failure
 * during parsing reaches the caller as PluginOperationFailedException, carrying only the original
 * message.
 */
package brimerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SshConfig
{
	public static int thermalSensorNum = -1;
	public static Hashtable<String, Float> ConversionTable = new Hashtable<String, Float>();
	
	public final static String DcmConfigFile = "com.intel.dcm.configfile";
	public final static String BrimeRelConfigRelativeFilePath = "bin//plugins//";
	public final static String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
	public final static String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
	public final static String BrimeRelConfigFilename = "BrimeRelConfig.xml";
	
	/**
	 * Descriptors for the properties of an SSH entity. The SSH_PORT default of "22" and the
	 * REQUESTED_TIMEOUT default of "30" match SshCommand's defaultPort and its defaultTimeout in
	 * seconds.
	 */
	public static final PropertyEx [] SshProperties = {
		new PropertyEx("SSH_ADDRESS", new Option(OptionType.MANDATORY, "True")),
		new PropertyEx("SSH_PORT", new Option(OptionType.ACCESS_MODE, "READ_WRITE"), new Option(OptionType.DEFAULT, "22")),
		new PropertyEx("SSH_USER"),
		new PropertyEx("SSH_PASSWORD", new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"), new Option(OptionType.HIDDEN, "True")),
		new PropertyEx("AUTHENTICATE_ENTITY", new Option(OptionType.DEFAULT, "False")),
		new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
		new PropertyEx("PLATFORM_ID", new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"), new Option(OptionType.UNIQUE, "True")),
		new PropertyEx("DEVICE_TYPE", new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "UNKNOWN")),
		new PropertyEx("DEVICE_MODEL", new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "UNKNOWN")),
		new PropertyEx("REQUESTED_TIMEOUT", new Option(OptionType.ACCESS_MODE, "READ_WRITE"), new Option(OptionType.DEFAULT, "30")),
		new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
		new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
		new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
		new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
		new PropertyEx(EntityProperty.VENDOR_HINT.toString(), new Option(OptionType.ACCESS_MODE, "READ_WRITE"))
	};
	
	public static NodeCapabilities pluginCapability = new NodeCapabilities();
	
	static {
		pluginCapability.addCapability(NodeCapabilityType.GROUP);
		pluginCapability.addCapability(NodeCapabilityType.INSTANT_POWER);
		pluginCapability.addCapability(NodeCapabilityType.THERMAL);
	}
	
	/**
	 * Tag names looked up directly under an entry's capabilities element, matched ignoring case.
	 * Tags not in this array are ignored, and the parser checks them in this array's order.
	 */
	public static final String [] capabilityTypes = {"DEVICE_MODEL","PLATFORM_ID","ASSET_TAG","DEVICE_TYPE","VENDOR","INSTANT_POWER","THERMAL"};
	
	public static List<SshDeviceProfile> readConfig(String typeFilter) throws PluginOperationFailedException
	{
		String BrimeRelConfigPath;
		String DcmConfigPath = System.getProperty(SshConfig.DcmConfigFile);
		// With the property set, the config file's path is rewritten to point into the plug-in
		// folder. For example, "/opt/dcm/conf/user.config.xml" becomes
		// "/opt/dcm/bin//plugins//BrimeRelConfig.xml".
		if ( DcmConfigPath != null )
		{
			if ( DcmConfigPath.contains(SshConfig.DcmConfigRelativeFilePathInWin) )
			{
				BrimeRelConfigPath = DcmConfigPath.replace(SshConfig.DcmConfigRelativeFilePathInWin, SshConfig.BrimeRelConfigRelativeFilePath);
			}
			else
			{
				// If the Linux relative path is not found either, replace leaves the string
				// unchanged, and the file name is then appended to the whole property value.
				BrimeRelConfigPath = DcmConfigPath.replace(SshConfig.DcmConfigRelativeFilePathInLinux, SshConfig.BrimeRelConfigRelativeFilePath);
			}
			
			BrimeRelConfigPath = BrimeRelConfigPath.concat(SshConfig.BrimeRelConfigFilename); 
		}else
		{
			// Without the property, the bare file name is resolved against the process's working
			// directory.
			BrimeRelConfigPath = SshConfig.BrimeRelConfigFilename;
		}
		
		//	Parse the configuration file and construct the device profiles
		return parseConfigFile(BrimeRelConfigPath, typeFilter);
	}

	private static List<SshDeviceProfile> parseConfigFile(String fXmlFilePath, String typeFilter) throws PluginOperationFailedException
	{
		try
		{
			File fXmlFile = new File(fXmlFilePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			doc.getDocumentElement().normalize();
			// getElementsByTagName returns matching elements at any depth in document order, not
			// only children of the root.
			NodeList entryList = doc.getElementsByTagName("entry");
			LinkedList<SshDeviceProfile> deviceConfigList = new LinkedList<SshDeviceProfile>();
			for (int entryIndex = 0; entryIndex < entryList.getLength(); entryIndex ++)
			{
				SshDeviceProfile deviceConfig = new SshDeviceProfile();
				Node entryNode = entryList.item(entryIndex);
				if (entryNode.getNodeType() == Node.ELEMENT_NODE)
				{
					if ( typeFilter != null )
					{
						Node type = getChildNodeByTagName("type", entryNode, true);
						// An entry with no type child counts as type "Node". A second type child
						// makes getChildNodeByTagName throw, which fails the whole parse.
						String typeStr = type == null ? "Node" : type.getTextContent();
						
						if ( !typeStr.equalsIgnoreCase(typeFilter) )
						{
							continue;
						}
					}

					// If rule is absent, ruleNode is null, so the prompt lookup returns null and
					// the term list comes back empty, which throws just below.
					Node ruleNode = getChildNodeByTagName("rule", entryNode, true);
					
					Node termNodePrompt = getChildNodeByTagName("prompt", ruleNode, true);
					if ( termNodePrompt != null )
					{
						deviceConfig.setPrompt(termNodePrompt.getTextContent());
					}
					
					List<Node> termNodeList = getChildNodesByTagName("term", ruleNode);

					if ( termNodeList.isEmpty() )
					{
						throw new PluginOperationFailedException("Invalid configuration. Zero term below rule");
					}
					
					for (int termIndex = 0; termIndex < termNodeList.size(); termIndex ++)
					{
						Node termNode = termNodeList.get(termIndex);
						Node cmdNode = getChildNodeByTagName("cmd", termNode, true);

						List<Node> regExpNodeList = getChildNodesByTagName("regexp", termNode);
						LinkedList<String> regExpList = new LinkedList<String>();
						for (int regExpIndex = 0; regExpIndex < regExpNodeList.size(); regExpIndex ++)
						{
							Node regExpNode = regExpNodeList.get(regExpIndex);
							// Validate the regular expression
							String regExp = regExpNode.getTextContent();
							// Each pattern is compiled once here, so a bad expression fails the
							// load instead of failing later in Term.validateValue.
							try
							{
								Pattern.compile(regExp);
							}
							catch (Exception e)
							{
								throw new PluginOperationFailedException("Invalid configuration. Invalid regular express: " + regExp);
							}
							regExpList.add(regExpNode.getTextContent());
						}
						
						// Terms are keyed by command text, so two terms with the same cmd leave
						// only the later one's expressions.
						deviceConfig.addRuleTerm(cmdNode.getTextContent(), regExpList);
					}

					// A missing capabilities element gives null here. Every lookup below then
					// returns null, and the profile gets no capabilities.
					Node capacitiesNode = getChildNodeByTagName("capabilities", entryNode, true);
					for (int index = 0; index < capabilityTypes.length; index ++)
					{
						Node capacityNode = getChildNodeByTagName(capabilityTypes[index], capacitiesNode, true);
						if (capacityNode != null)
						{
							Node prefixNode = getChildNodeByTagName("prefix", capacityNode, true);
							Node suffixNode = getChildNodeByTagName("suffix", capacityNode, true);
							Node cmdNode = getChildNodeByTagName("cmd", capacityNode, true);
							Node parserNode = getChildNodeByTagName("parser", capacityNode, true);

							// A parser child alone is not enough: at least one of prefix, suffix
							// or cmd must be present. The absent ones are stored as empty strings.
							if ( (prefixNode == null) && (suffixNode == null) && (cmdNode == null) )
							{
								throw new PluginOperationFailedException("Invalid configuration. No child below " + capabilityTypes[index] + " entry");
							}
							
							deviceConfig.addCapacity(capabilityTypes[index],
									prefixNode == null ? "" : prefixNode.getTextContent(),
									suffixNode == null ? "" : suffixNode.getTextContent(),
									cmdNode == null ? "" : cmdNode.getTextContent(),
									parserNode == null ? "" : parserNode.getTextContent());
						}
					}
					
					deviceConfigList.add(deviceConfig);
				}
			}
			
			return deviceConfigList;
		}
		catch (Exception e)
		{
			// This catch also receives the PluginOperationFailedException thrown above. It is
			// logged and rewrapped, so only its message survives.
			PluginLogger.error("Fail to read SSH plug-in configuration file: " + fXmlFilePath);
			PluginLogger.error(e.getClass().getName());
			throw new PluginOperationFailedException(e.getMessage());
		}
	}
	
	/**
	 * Returns the single direct element child named sTag, ignoring case, or null if there is none
	 * or parentNode is null. With chkUnique true, the scan runs to the end and a second match
	 * throws. With chkUnique false, the first match is returned at once.
	 */
	private static Node getChildNodeByTagName(String sTag, Node parentNode, boolean chkUnique) throws PluginOperationFailedException
	{
		Node retNode = null;
		
		for (Node node = parentNode == null ? null : parentNode.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if ( ( node.getNodeType() == Node.ELEMENT_NODE ) && ( node.getNodeName().equalsIgnoreCase(sTag) ) )
			{
				if ( retNode != null )
				{
					throw new PluginOperationFailedException("Invalid configuration. Bad " + sTag + " number below parent entry");
				}
				
				retNode = node;
				if ( !chkUnique )
				{
					break;
				}
			}
		}
		
		return retNode;
	}
	
	/**
	 * Collects all direct element children named sTag, ignoring case, in document order. A null
	 * parent gives an empty list rather than null.
	 */
	private static List<Node> getChildNodesByTagName(String sTag, Node parentNode)
	{
		LinkedList<Node> retList = new LinkedList<Node>();
		
		for (Node node = parentNode == null ? null : parentNode.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if ( (node.getNodeType() == Node.ELEMENT_NODE) && ( node.getNodeName().equalsIgnoreCase(sTag) ) )
			{
				retList.add(node);
			}
		}
		
		return retList;
	}
}
