/*
 * Builds the palette of a GEF-based BPMN diagram editor, with createPalette as the entry point
 * that fills a PaletteRoot with five drawers, one per group of diagram elements. Each drawer
 * method creates one entry per model class. An entry pairs a label and a description, looked up by
 * key in Messages and passed through DebetApp.UR, with a small and a large icon and a
 * SimpleFactory for that class. Icons are found by an object ID through the find*ImgDescr helpers.
 * These join a size folder under icons/bpmn/, the ID and a png extension, and ask DebetAppPlugin
 * for a descriptor under PLUGIN_ID. The class keeps no mutable state, and every method except the
 * private file-based getImage is static.
 */
package org.ixvefen.DebetApp.bpmn;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DebetAppPlugin;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventErrorObject;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventMessageObject;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventTerminateObject;
import org.ixvefen.DebetApp.bpmn.model.DpFlowConnection;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayComplexObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayDBExclusiveObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayDBInclusiveObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayEventBasedObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayParallelObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventMessageObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventRuleObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventTimerObject;
import org.ixvefen.DebetApp.bpmn.model.DpLoopingTaskObject;
import org.ixvefen.DebetApp.bpmn.model.DpMessageConnection;
import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventMessageObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventRuleObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventTimerObject;
import org.ixvefen.DebetApp.bpmn.model.DpTaskObject;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class DpBPMNEditorPaletteFactory {

	/**
	 * Plugin ID passed to DebetAppPlugin.imageDescriptorFromPlugin by every find*ImgDescr helper,
	 * so all icon paths below are resolved against this one ID.
	 */
	public static final String PLUGIN_ID = "org.ixvefen.DebetApp";
	/**
	 * Root folder that getImgPath puts in front of every icon path; the size folders are appended
	 * directly after it, so each of them must end with a slash.
	 */
	public static final String START_IMG_URI = "icons/bpmn/";
	/**
	 * Element icon folders by pixel size. findSmallImgDescr reads from the 16 folder and
	 * findLargeImgDescr from the 32 folder, and every palette entry here gets that small and large
	 * pair.
	 */
	public static final String OBJ_16 = "obj16/activities/";
	public static final String OBJ_24 = "obj24/activities/";
	public static final String OBJ_32 = "obj32/activities/";
	public static final String OBJ_48 = "obj48/activities/";
	/**
	 * Tool icon folders, one level above the activities subfolders, used only by the
	 * find*ToolImgDescr helpers.
	 */
	public static final String TOOL_16 = "obj16/";
	public static final String TOOL_24 = "obj24/";
	public static final String TOOL_32 = "obj24/";

	/**
	 * Creates the PaletteRoot and adds all palette elements.
	 *
	 * @return the root of the palette
	 */
	public static PaletteRoot createPalette(){
		// A new root is built on each call, so each caller gets its own drawers and entries rather
		// than a shared palette.
		PaletteRoot bpmnPalette = new PaletteRoot();

		// Drawers show in the order they are added: base forms, then start, intermediate and end
		// events, then gateways. To change the palette layout, reorder these calls rather than the
		// method definitions.
		bpmnPalette.add(createBaseForms());

		bpmnPalette.add(createStartEventsForms());
		bpmnPalette.add(createIntermediateEventsForms());
		bpmnPalette.add(createEndEventsForms());
		bpmnPalette.add(createGatewayForms());

		return bpmnPalette;
	}

	/**
	 * Create the main drawer. This drawer contains tasks, connectors and the pool.
	 */
	private static PaletteContainer createBaseForms() {
		// The drawer title uses the same Messages key lookup wrapped in DebetApp.UR as every label
		// and description below, with each entry using a pair of keys X and CREATE_X.
		PaletteDrawer componentsDrawer = new PaletteDrawer(DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.MAIN")));
		String objectID = null;
		// objectID names the icon file. For "task", the small icon resolves to
		// icons/bpmn/obj16/activities/task.png and the large one to
		// icons/bpmn/obj32/activities/task.png.
		objectID = "task";
		ImageDescriptor smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		ImageDescriptor largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		// The template class is what a drag-and-drop transfer carries. The SimpleFactory creates a
		// new DpTaskObject by reflection for each placement, so the model class needs a public
		// no-argument constructor.
		CombinedTemplateCreationEntry component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.TASK")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_TASK")),
						DpTaskObject.class,
						new SimpleFactory(DpTaskObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		// smallImage, largeImage and component are reused for each entry. Each add call has
		// already stored the previous entry in the drawer, so reassigning the variables does not
		// change it.
		objectID = "task_looping";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.LOOPING_TASK")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_LOOPING_TASK")),
						DpLoopingTaskObject.class,
						new SimpleFactory(DpLoopingTaskObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		objectID = "flow_connector";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		// Connections use ConnectionCreationToolEntry, which takes no template class, only a
		// factory. The tool then creates a DpFlowConnection from the factory for the link the user
		// draws.
		ConnectionCreationToolEntry connection = new ConnectionCreationToolEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.FLOW_CONNECTOR")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_FLOW_CONNECTOR")),
						new SimpleFactory(DpFlowConnection.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(connection);

		// The message connector differs from the flow connector only in its message keys, its icon
		// ID and its model class, DpMessageConnection.
		objectID = "message_connector";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		connection = new ConnectionCreationToolEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.MESSAGE_CONNECTOR")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_MESSAGE_CONNECTOR")),
						new SimpleFactory(DpMessageConnection.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(connection);


		// Entries show in the order they are added, so the pool is listed after both connectors in
		// this drawer.
		objectID = "pool";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.POOL")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_POOL")),
						DpPoolObject.class,
						new SimpleFactory(DpPoolObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		return componentsDrawer;
	}


	/**
	 * Create the start events drawer.
	 */
	private static PaletteContainer createStartEventsForms() {
		// Builds four start event entries. Each one maps a start_ icon ID to its own model class
		// and to a pair of keys, X and CREATE_X.
		PaletteDrawer componentsDrawer = new PaletteDrawer(DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.START_EVENTS")));
		String objectID = null;
		// Icon files must exist under both the obj16 and obj32 activities folders for each ID
		// here, for example start_empty.png and start_rule.png.
		objectID = "start_empty";
		ImageDescriptor smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		ImageDescriptor largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		CombinedTemplateCreationEntry component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.EMPTY_START")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_EMPTY_START")),
						DpStartEventObject.class,
						new SimpleFactory(DpStartEventObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "start_message";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.START_MESSAGE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_START_MESSAGE")),
						DpStartEventMessageObject.class,
						new SimpleFactory(DpStartEventMessageObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		objectID = null;
		objectID = "start_timer";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.START_TIMER")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_START_TIMER")),
						DpStartEventTimerObject.class,
						new SimpleFactory(DpStartEventTimerObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "start_rule";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.START_RULE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_START_RULE")),
						DpStartEventRuleObject.class,
						new SimpleFactory(DpStartEventRuleObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		return componentsDrawer;
	}

	/**
	 * Create the end events drawer.
	 */
	private static PaletteContainer createEndEventsForms() {
		// Builds four end event entries in the same way as the start events, with icon IDs
		// prefixed end_.
		PaletteDrawer componentsDrawer = new PaletteDrawer(DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.END_EVENTS")));
		String objectID = null;
		// end_empty resolves to icons/bpmn/obj16/activities/end_empty.png for the small icon and
		// to the obj32 folder for the large one.
		objectID = "end_empty";
		ImageDescriptor smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		ImageDescriptor largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		CombinedTemplateCreationEntry component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.EMPTY_END")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_EMPTY_END")),
						DpEndEventObject.class,
						new SimpleFactory(DpEndEventObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "end_message";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.END_MESSAGE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_END_MESSAGE")),
						DpEndEventMessageObject.class,
						new SimpleFactory(DpEndEventMessageObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		objectID = null;
		// The error end event maps the icon ID end_error to DpEndEventErrorObject; the icon ID,
		// the message keys and the class are independent strings and names, so renaming one does
		// not rename the others.
		objectID = "end_error";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.END_ERROR")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_END_ERROR")),
						DpEndEventErrorObject.class,
						new SimpleFactory(DpEndEventErrorObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "end_terminate";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.END_TERMINATE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_END_TERMINATE")),
						DpEndEventTerminateObject.class,
						new SimpleFactory(DpEndEventTerminateObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		return componentsDrawer;
	}

	/**
	 * Create the intermediate events drawer.
	 */
	private static PaletteContainer createIntermediateEventsForms() {
		// Builds four intermediate event entries. This drawer is added to the root between the
		// start and end drawers, although its method is defined after the end events.
		PaletteDrawer componentsDrawer = new PaletteDrawer(DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.INTERMEDIATE_EVENSTS")));
		String objectID = null;
		// Intermediate icons use the intermediate_ prefix. For example, intermediate_timer
		// resolves its small icon to icons/bpmn/obj16/activities/intermediate_timer.png.
		objectID = "intermediate_empty";
		ImageDescriptor smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		ImageDescriptor largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		CombinedTemplateCreationEntry component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.INTERMEDIATE_EMPTY")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_INTERMEDIATE_EMPTY")),
						DpIntermedEventObject.class,
						new SimpleFactory(DpIntermedEventObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "intermediate_message";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.INTERMEDIATE_MESSAGE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_INTERMEDIATE_MESSAGE")),
						DpIntermedEventMessageObject.class,
						new SimpleFactory(DpIntermedEventMessageObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "intermediate_timer";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.INTERMEDIATE_TIMER")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_INTERMEDIATE_TIMER")),
						DpIntermedEventTimerObject.class,
						new SimpleFactory(DpIntermedEventTimerObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "intermediate_rule";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.INTERMEDIATE_RULE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_INTERMEDIATE_RULE")),
						DpIntermedEventRuleObject.class,
						new SimpleFactory(DpIntermedEventRuleObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		return componentsDrawer;
	}


	/**
	 * Create the gateways drawer.
	 */
	private static PaletteContainer createGatewayForms() {
		// Builds five gateway entries: data-based exclusive, event-based, data-based inclusive,
		// parallel and complex, in that palette order.
		PaletteDrawer componentsDrawer = new PaletteDrawer(DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.GATEWAY")));
		String objectID = null;
		objectID = "gateway_databased_exclusive";
		ImageDescriptor smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		ImageDescriptor largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		CombinedTemplateCreationEntry component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.GATEWAY_DATABASE_EXCLUSIVE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_GATEWAY_DATABASE_EXCLUSIVE")),
						DpGatewayDBExclusiveObject.class,
						new SimpleFactory(DpGatewayDBExclusiveObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		// This entry pairs the icon ID gateway_event_based with the keys GATEWAY_EVENT_EXCLUSIVE
		// and CREATE_GATEWAY_EVENT_EXCLUSIVE. Icon IDs and keys are not derived from each other,
		// so each must be matched to its resource by hand.
		objectID = "gateway_event_based";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.GATEWAY_EVENT_EXCLUSIVE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_GATEWAY_EVENT_EXCLUSIVE")),
						DpGatewayEventBasedObject.class,
						new SimpleFactory(DpGatewayEventBasedObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		// gateway_databased_inclusive maps to DpGatewayDBInclusiveObject, and its icons resolve
		// under obj16/activities and obj32/activities like every other entry.
		objectID = "gateway_databased_inclusive";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.GATEWAY_DATABASED_INCLUSIVE")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_GATEWAY_DATABASED_INCLUSIVE")),
						DpGatewayDBInclusiveObject.class,
						new SimpleFactory(DpGatewayDBInclusiveObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		objectID = "gateway_parallel";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.GATEWAY_PARALLEL")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_GATEWAY_PARALLEL")),
						DpGatewayParallelObject.class,
						new SimpleFactory(DpGatewayParallelObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);


		objectID = null;
		// The complex gateway is the last entry of the last drawer, so it appears at the bottom of
		// the palette.
		objectID = "gateway_complex";
		smallImage = DpBPMNEditorPaletteFactory.findSmallImgDescr(objectID);
		largeImage = DpBPMNEditorPaletteFactory.findLargeImgDescr(objectID);
		component = new CombinedTemplateCreationEntry(
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.GATEWAY_COMPLEX")),
				DebetApp.UR(Messages.getString("DpBPMNEditorPaletteFactory.CREATE_GATEWAY_COMPLEX")),
						DpGatewayComplexObject.class,
						new SimpleFactory(DpGatewayComplexObject.class),
						smallImage,
						largeImage
						);
		componentsDrawer.add(component);

		return componentsDrawer;
	}


	/**
	 * Loads an icon from a file path built from DebetApp.getAppPlugLoc() followed by icon/bpmn/,
	 * instead of using the plugin lookup the static helpers use. Any exception while creating the
	 * SWT Image is caught and ignored, and null is returned, so callers must check for null.
	 */
	private ImageDescriptor getImage(String name) {
		// The name argument is appended directly to this folder path, so it must carry its own
		// file extension.
		String path = DebetApp.getAppPlugLoc()+"icon" + "/bpmn/";
		try {
			Image image = new Image(null, path + name);
			return ImageDescriptor.createFromImage(image);
		} catch (Exception e) {
			// image could not be loaded
		}
		return null;
	}
	/**
	 * Concatenates the parts with no separators added, so objSize must end with a slash and
	 * extension must not start with a dot. For example, ("obj16/activities/", "task", "png") gives
	 * icons/bpmn/obj16/activities/task.png.
	 */
	public static final String getImgPath(String objSize, String fileName, String extension) {
		return START_IMG_URI + objSize + fileName + "."+ extension;
	}
	/** Return an ImageDescriptor for an image of this plug-in.
	 *
	 * @param objSize - size folder of the image.
	 * @param fileName - file name without extension.
	 * @return the image descriptor
	 */
	public static final ImageDescriptor findImgDescr(String objSize, String fileName) {
		// The extension is fixed to png in this and every other find helper, so only PNG icons can
		// be located through them.
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(objSize, fileName, "png"));
	}
	/**
	 * The small, medium and large element icons come from the obj16, obj24 and obj32 activities
	 * folders; the palette in this class uses only the small and large ones.
	 */
	public static final ImageDescriptor findSmallImgDescr(String fileName) {
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(OBJ_16, fileName, "png"));
	}
	public static final ImageDescriptor findMediumImgDescr(String fileName) {
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(OBJ_24, fileName, "png"));
	}
	public static final ImageDescriptor findLargeImgDescr(String fileName) {
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(OBJ_32, fileName, "png"));
	}

	/**
	 * Tool icons skip the activities subfolder, so findSmallToolImgDescr("x") resolves
	 * icons/bpmn/obj16/x.png.
	 */
	public static final ImageDescriptor findSmallToolImgDescr(String fileName) {
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(TOOL_16, fileName, "png"));
	}
	/**
	 * Resolves under TOOL_24; for example, "x" gives icons/bpmn/obj24/x.png.
	 */
	public static final ImageDescriptor findMediumToolImgDescr(String fileName) {
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(TOOL_24, fileName, "png"));
	}
	/**
	 * Builds its path from TOOL_24 as well, so for the same file name it asks for the same path as
	 * findMediumToolImgDescr, such as icons/bpmn/obj24/x.png.
	 */
	public static final ImageDescriptor findLargeToolImgDescr(String fileName) {
		return DebetAppPlugin.imageDescriptorFromPlugin(PLUGIN_ID, getImgPath(TOOL_24, fileName, "png"));
	}
}
