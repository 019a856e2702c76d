import com.dassault_systemes.vplmsecurity.PLMSecurityManager;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.posmodel.TclParser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringItr;
import matrix.util.StringList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VPLMJProductStatistics_mxJPO {

	static String XMLFilePath = System.getenv("XMLFILEPATH");
	private static String XML_FILE_NAME = "/tmp/VPMProductStatistics.xml";
	// XML Elements name
	private static final String XML_ELT_TENANT = "tenant";
	private static final String XML_ELT_VPMREFERENCE_ROOTS = "VPMReferencesRoots";
	private static final String XML_ELT_VPMREFERENCE_LEAVES = "VPMReferencesLeaves";
	private static final String XML_ELT_VPMREFERENCE_INTERMEDIATES = "VPMReferencesIntermediates";
	private static final String XML_ELT_VPMINSTANCE = "VPMInstances";
	private static final String XML_ELT_VPMREPREFERENCE_3DSHAPE = "VPMRepReferences3DShapes";
	
	// XML Attribute name
	private static final String XML_ATT_TENANT_NAME = "name";
	private static final String XML_ATT_TOTAL_ROOTS = "numberofroots";
	private static final String XML_ATT_TOTAL_LEAVES = "numberofleaves";
	private static final String XML_ATT_TOTAL_INTERMEDIATES = "numberofintermediates";
	private static final String XML_ATT_TOTAL_INSTANCES = "numberofinstances";
	private static final String XML_ATT_TOTAL_3DSHAPES = "numberof3DShapes";
	private boolean trace = true;

	//Mapping <tenant name> number roots   
	private Map tenant_nbroots = new HashMap(); 
	private Map tenant_nbleaves = new HashMap(); 
	private Map tenant_nbintermediates = new HashMap();
	private Map tenant_nbinstances = new HashMap(); 
	private Map tenant_nb3DShapes = new HashMap();

	public VPLMJProductStatistics_mxJPO() {
		super();
	}

	public VPLMJProductStatistics_mxJPO(Context context, String[] args) throws Exception {
		super();
	}

	/**
	 * A first argument of exactly "-v" turns tracing off; any other first argument, or none,
	 * leaves it on.
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		if (args.length > 0) {
			trace = !args[0].equals("-v");
		}
		// The XMLFILEPATH environment variable, read once when the class loads, replaces the
		// default output path when set and not empty. The field is static, so the replacement
		// persists for later runs in the same JVM.
		if (XMLFilePath != null && !XMLFilePath.isEmpty()) {
			XML_FILE_NAME = XMLFilePath;
		}

		boolean failed = false;
		// Only tenants whose "active" value is exactly "TRUE" come back, and an unreadable tenant
		// listing also yields an empty list.
		StringList tenantList = getListOfActiveTenants(context);

		// case if no tenant enable we consider GLOBAL as the tenant name
		if (tenantList.isEmpty())
			tenantList.add("GLOBAL");

		StringItr strItrTenant = new StringItr(tenantList);
		// Each tenant gets its own connection as a guest user scoped to that tenant. GLOBAL
		// connects as plain "guest" because it stands for the case with no tenant at all.
		while (strItrTenant.next()) {
			String tenantName = (String) strItrTenant.obj();
			Context ctx = null;
			PLMSecurityManager SManager = null;
			try {
				ctx = new Context("");
				if (0 == tenantName.compareToIgnoreCase("GLOBAL")) {
					ctx.setUser("guest");
				} else {
					ctx.setUser("guest@@" + tenantName);
				}
				ctx.connect();

				SManager = new PLMSecurityManager(ctx);
				// The user agent context is pushed before any query so the counts are evaluated
				// under that context. The finally block pops it before shutting the connection
				// down.
				SManager.pushUserAgentContext();

				// The result ends with a trailing comma, for example "vault1,vault2,", and goes
				// directly into the vault clause of every count query below.
				String listVaultName = getlistVaultNameOnThisTenant(ctx);
				if (trace) {
					System.out.println("tenant:" + tenantName + " listVaultName: " + listVaultName);
				}
				
				// Get the number of VPMReference only roots on this tenant
				String nbrootsOnTenant = getNbReferenceRootsOnThisTenant(ctx, listVaultName);
				if (trace) {
					System.out.println("tenant:" + tenantName + " has: " + nbrootsOnTenant + " number of reference roots");
				}
				// Each count is stored as the raw string MQL returned, keyed by tenant name, and
				// is written to the XML unchanged.
				tenant_nbroots.put(tenantName, nbrootsOnTenant);

				// Get the number of VPMReference only leaves on this tenant
				String nbleavesOnTenant = getNbReferenceLeavesOnThisTenant(ctx, listVaultName);
				if (trace) {
					System.out.println("tenant:" + tenantName + " has: " + nbleavesOnTenant + " number of reference leaves");
				}
				tenant_nbleaves.put(tenantName, nbleavesOnTenant);
				
				// Get the number of VPMReference intermediates on this tenant
				String nbintermediatesOnTenant = getNbReferenceIntermediatesOnThisTenant(ctx, listVaultName);
				if (trace) {
					System.out.println("tenant:" + tenantName + " has: " + nbintermediatesOnTenant + " number of intermediates reference ");
				}
				tenant_nbintermediates.put(tenantName, nbintermediatesOnTenant);
								
				// Get the number of VPMInstances on this tenant
				String nbInstancesOnTenant = getNbInstancesOnThisTenant(ctx, listVaultName);
				if (trace) {
					System.out.println("tenant:" + tenantName + " has: "+ nbInstancesOnTenant + " number of instances");
				}
				tenant_nbinstances.put(tenantName, nbInstancesOnTenant);
				
				// Get the number of 3DShapes on this tenant
				String nb3DShapesOnTenant = getNb3DShapesOnThisTenant(ctx, listVaultName);
				if (trace) {
					System.out.println("tenant:" + tenantName + " has: "+ nb3DShapesOnTenant + " number of 3DShapes");
				}
				tenant_nb3DShapes.put(tenantName, nb3DShapesOnTenant);
			} catch (Throwable e) {
				// A failure on one tenant is printed, the tenant is left out of the XML, the loop
				// moves on to the next tenant, and the run returns 1.
				e.printStackTrace();
				tenant_nbroots.remove(tenantName);
				failed = true;
			} finally {
				// Pop the user agent context
				if (SManager != null)
					SManager.popUserAgentContext();

				if (ctx != null)
					ctx.shutdown();
			}
		}
		// The file is written once, after all tenants have been processed, so it replaces any
		// previous file at that path.
		generateXML(tenant_nbroots, tenant_nbleaves, tenant_nbintermediates, tenant_nbinstances, tenant_nb3DShapes);
		return failed ? 1 : 0;
	}

	private String getlistVaultNameOnThisTenant(Context ctx) throws MatrixException {
		String queryResult = MqlUtil.mqlCommand(ctx, "list vault");
		StringTokenizer strToken = new StringTokenizer(queryResult, "\r\n");

		String vaultName = "";
		String listVaultName = "";
		while (strToken.hasMoreTokens()) {
			vaultName = strToken.nextToken();
			// Any vault whose name contains "_archive" anywhere is left out of every count.
			if (vaultName.contains("_archive")) { //skip archive vaults
				continue;
			}
			listVaultName = listVaultName + vaultName + ",";
		}
		return listVaultName;

	}

	/**
	 * A root is a VPMReference with no incoming VPMInstance. A reference with no instances in
	 * either direction matches here and also in the leaves query, so it is counted twice.
	 */
	private String getNbReferenceRootsOnThisTenant(Context ctx, String vaultName)
			throws MatrixException {
		String nbReferenceRoots = MqlUtil
				.mqlCommand(
						ctx,
						"evaluate expression $1 on temp query bus $2 $3 $4 where $5 vault $6 ",
						new String[] {
								"count true",
								"VPMReference",
								"*",
								"*",
								"NOT(to[VPMInstance])",
								vaultName});

		return nbReferenceRoots;

	}
	
	/**
	 * A leaf is a VPMReference with no outgoing VPMInstance, so roots that have no children are
	 * also counted here.
	 */
	private String getNbReferenceLeavesOnThisTenant(Context ctx, String vaultName) throws MatrixException {

		String nbReferenceLeaves = MqlUtil
				.mqlCommand(
						ctx,
						"evaluate expression $1 on temp query bus $2 $3 $4 where $5 vault $6 ",
						new String[] {"count true",
								"VPMReference",
								"*",
								"*",
								"NOT(from[VPMInstance])",
								vaultName});

		return nbReferenceLeaves;


	}
	
	/**
	 * An intermediate has at least one outgoing and one incoming VPMInstance. It therefore never
	 * overlaps the roots or the leaves, and every reference falls into at least one of the three
	 * counts.
	 */
	private String getNbReferenceIntermediatesOnThisTenant(Context ctx, String vaultName) throws MatrixException {

		String nbReferenceIntermediates = MqlUtil
				.mqlCommand(
						ctx,
						"evaluate expression $1 on temp query bus $2 $3 $4 where $5 vault $6 ",
						new String[] {"count true",
								"VPMReference",
								"*",
								"*",
								"(from[VPMInstance]) &&  ((to[VPMInstance]))",
								vaultName});

		return nbReferenceIntermediates;

	}
		
	/**
	 * Only VPMInstance connections whose from side is a VPMReference are counted, restricted to
	 * the same vaults as the other queries.
	 */
	private String getNbInstancesOnThisTenant(Context ctx, String vaultName)
			throws MatrixException {
		String nbInstances = MqlUtil
				.mqlCommand(ctx,
						"evaluate expression $1 on query connection type $2 where $3 vault $4 ",
						new String[] { "count true",
								"VPMInstance",
								"from.type==VPMReference",
								vaultName});
		return nbInstances;
	}
		
	/**
	 * Every 3DShape in the listed vaults is counted, with no structural filter.
	 */
	private String getNb3DShapesOnThisTenant(Context ctx, String vaultName)
			throws MatrixException {
		String nbShapes = MqlUtil
				.mqlCommand(ctx,
						"evaluate expression $1 on temp query bus $2 $3 $4 vault $5 ",
						new String[] { "count true",
								"3DShape",
								"*",
								"*",
								vaultName});
		return nbShapes;
	}

	/**
	 * Each tenant becomes a tenant element under metrics, holding five count elements. The key set
	 * of the roots map decides which tenants appear in the output.
	 */
	private void generateXML(Map tenantNbroots, Map tenantNbleaves, Map tenantNbintermediates, Map tenantNbinstances, Map tenantNb3dshapes) {
		try {
			// Initialize a DocumentBuilderFactory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Create a DocumentBuilder
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Create a Document instance
			Document document = db.newDocument();

			// create the root element <metrics>
			Element metricsElement = document.createElement("metrics");
			// set attribute to metrics element
			metricsElement.setAttribute("pod", "VPM");
			// Add metrics element to document

			document.appendChild(metricsElement);
			// Keeps the last tenant element; GLOBAL entries are appended to it
			Element WhereToAppend = metricsElement;
			Element NewElement;
			// HashMap iteration order is unspecified. GLOBAL's counts therefore land under
			// whichever tenant element was created just before it, or directly under metrics if no
			// tenant element exists yet.
			Iterator itKeys = tenantNbroots.keySet().iterator();
			while (itKeys.hasNext()) {
				// Extract tenant name
				String tenantName = (String) itKeys.next();
				
				//Do not create a specific tenant node for GLOBAL
				if (0 != tenantName.compareToIgnoreCase("GLOBAL")) {
					
					NewElement = document.createElement(XML_ELT_TENANT);

					// Set tenant name as an atributte
					Attr attrType = document.createAttribute(XML_ATT_TENANT_NAME);
					attrType.setValue(tenantName);
					NewElement.setAttributeNode(attrType);
					// Add tenant element to metrics element
					metricsElement.appendChild(NewElement);
					WhereToAppend = NewElement;
				}
				
				//////////////// add attribute for the number of PLM reference roots
				
				Element rootsToAppend = document.createElement(XML_ELT_VPMREFERENCE_ROOTS);
				Attr attrNbRoots = document.createAttribute(XML_ATT_TOTAL_ROOTS);
				// The value is looked up by the same tenant name in each map, so all five maps
				// must hold an entry for this tenant.
				attrNbRoots.setValue((String) tenantNbroots.get(tenantName));
				rootsToAppend.setAttributeNode(attrNbRoots);

				// Add roots element to tenant element
				WhereToAppend.appendChild(rootsToAppend);

				//////////////// add attribute for the number of PLM reference leaves
				Element leavesToAppend = document.createElement(XML_ELT_VPMREFERENCE_LEAVES);
				Attr attrNbleaves = document.createAttribute(XML_ATT_TOTAL_LEAVES);
				attrNbleaves.setValue((String) tenantNbleaves.get(tenantName));
				leavesToAppend.setAttributeNode(attrNbleaves);

				// Add leaves element to tenant element
				WhereToAppend.appendChild(leavesToAppend);
				
				//////////////// add attribute for the number of PLM reference intermediates
				Element intermToAppend = document.createElement(XML_ELT_VPMREFERENCE_INTERMEDIATES);
				Attr attrNbintermed = document.createAttribute(XML_ATT_TOTAL_INTERMEDIATES);
				attrNbintermed.setValue((String) tenantNbintermediates.get(tenantName));
				intermToAppend.setAttributeNode(attrNbintermed);

				// Add intermediates element to tenant element
				WhereToAppend.appendChild(intermToAppend);
				
				//////////////// add attribute for the number of PLM instances
				Element instancesToAppend = document.createElement(XML_ELT_VPMINSTANCE);
				Attr attrNbinstances = document.createAttribute(XML_ATT_TOTAL_INSTANCES);
				attrNbinstances.setValue((String) tenantNbinstances.get(tenantName));
				instancesToAppend.setAttributeNode(attrNbinstances);

				// Add instances element to tenant element
				WhereToAppend.appendChild(instancesToAppend);
				
				//////////////// add attribute for the number of 3DShapes
				Element shapesToAppend = document.createElement(XML_ELT_VPMREPREFERENCE_3DSHAPE);
				Attr attrNbshapes = document.createAttribute(XML_ATT_TOTAL_3DSHAPES);
				attrNbshapes.setValue((String) tenantNb3dshapes.get(tenantName));
				shapesToAppend.setAttributeNode(attrNbshapes);

				// Add 3DShapes element to tenant element
				WhereToAppend.appendChild(shapesToAppend);
			}
			// Create the XML structure
			DOMSource domSource = new DOMSource(document);

			// Build result : put the XML structure into the file
			StreamResult result = new StreamResult(new File(XML_FILE_NAME));

			// Write the XML file to the file system
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// Indentation only affects layout; the element and attribute content is identical
			// either way.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(domSource, result);
			System.out.println("Results have been saved in " + XML_FILE_NAME);
		} catch (ParserConfigurationException pce) {
			// Parser and transformer errors are only printed: they do not change the caller's
			// return value, and no file may have been written.
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}
	}

	private StringList getListOfActiveTenants(Context ctx) throws Exception {
		StringList listOfActiveTenants = new StringList();
		MapList mlListOfTenants = null;
		// The tcl output format is requested because TclParser turns it into a list of maps keyed
		// "name" and "active".
		String strResult = MqlUtil.mqlCommand(ctx, "list tenant $1 select $2 $3 tcl", new String[] { "*", "name", "active" });
		try {
			// A parse failure is swallowed and leaves the list empty, which the caller then treats
			// as the single GLOBAL tenant.
			mlListOfTenants = TclParser.parse(strResult);
		} catch (Throwable t) {
		}

		if (mlListOfTenants != null && !mlListOfTenants.isEmpty()) {
			for (Iterator itr = mlListOfTenants.iterator(); itr.hasNext();) {
				Map mTenant = ((Map) itr.next());
				// The comparison is case-sensitive, so an "active" value spelled any way other
				// than "TRUE" excludes the tenant.
				if ((mTenant != null) && ((String) mTenant.get("active")).equals("TRUE")) {
					listOfActiveTenants.add((String) mTenant.get("name"));
				}
			}
		}
		return listOfActiveTenants;
	}
}
