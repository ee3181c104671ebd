/*
 * Holds one insertion's header values and counts as plain fields with getters and setters that do
 * no checks. Only getSubLotLabel derives anything, picking a display label from the sublot, the
 * wafer or the source file. The per head and site summaries live in a holder made with each
 * object, so getPartResultHolder().getBasicSummaryList() works at once on a new insertion.
 */
package spry.model;

import java.util.Date;

import spry.input.DataFile;
import spry.model.part.DefaultPartResultHolder;

/**
 * One run of a test program over a lot or sublot: what one MIR to MRR of an STDF file holds. The
 * header values come from the MIR, SDR, WIR and MRR; the counts and the per head and site
 * summaries from the parts. Every value has a setter, so a row read back from the database can
 * make one.
 */
public class LotInsertion {
	/**
	 * Besides its own getter, this is the last fallback for getSubLotLabel.
	 */
	private DataFile sourceFile;
	/**
	 * Null until set; nothing here makes a lot.
	 */
	private Lot lot;
	private String subLot;
	private String partType;
	private Program program;
	private String nodeName;
	private String testerType;
	private String operator;
	private String testCode;
	private String temperature;
	private String flowId;
	private String handler;
	private String probeCard;
	private String procId;
	private String facility;
	private String modeCode;
	private String retestCode;
	private String userText;
	private String station;
	private String wafer;
	/**
	 * Stored as passed, so a Date changed later by its owner changes this insertion too.
	 */
	private Date startTime;
	private Date finishTime;
	/**
	 * Left at 0 until set.
	 */
	private long fileSize;
	/**
	 * The int counts default to 0, so an unset count cannot be told apart from a real zero.
	 */
	private int partResultCount;
	private int goodPartCount;
	private int testCount;
	private int siteCount;
	/**
	 * Boxed, so it stays null until set, unlike the int counts.
	 */
	private Double avgTestTime;
	/**
	 * Made for every insertion; the setter may swap it, and null is accepted.
	 */
	private DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder();

	/**
	 * The sublot id, else the wafer ids, else the source file's name.
	 */
	public String getSubLotLabel() {
		// An empty sublot counts as missing: with sublot "" and wafer "W01" the label is "W01".
		if (subLot != null && !subLot.isEmpty()) {
			return subLot;
		}
		if (wafer != null && !wafer.isEmpty()) {
			return wafer;
		}
		// With both empty and source /data/a.stdf the label is "a.stdf"; with no source file it is
		// null.
		return sourceFile == null ? null : sourceFile.getSourceFile().getName();
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public Lot getLot() {
		return lot;
	}

	public void setLot(Lot lot) {
		this.lot = lot;
	}

	public String getSubLot() {
		return subLot;
	}

	public void setSubLot(String subLot) {
		this.subLot = subLot;
	}

	public String getPartType() {
		return partType;
	}

	public void setPartType(String partType) {
		this.partType = partType;
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getTesterType() {
		return testerType;
	}

	public void setTesterType(String testerType) {
		this.testerType = testerType;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getTestCode() {
		return testCode;
	}

	public void setTestCode(String testCode) {
		this.testCode = testCode;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public String getProbeCard() {
		return probeCard;
	}

	public void setProbeCard(String probeCard) {
		this.probeCard = probeCard;
	}

	public String getProcId() {
		return procId;
	}

	public void setProcId(String procId) {
		this.procId = procId;
	}

	public String getFacility() {
		return facility;
	}

	public void setFacility(String facility) {
		this.facility = facility;
	}

	public String getModeCode() {
		return modeCode;
	}

	public void setModeCode(String modeCode) {
		this.modeCode = modeCode;
	}

	public String getRetestCode() {
		return retestCode;
	}

	public void setRetestCode(String retestCode) {
		this.retestCode = retestCode;
	}

	public String getUserText() {
		return userText;
	}

	public void setUserText(String userText) {
		this.userText = userText;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getWafer() {
		return wafer;
	}

	public void setWafer(String wafer) {
		this.wafer = wafer;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getPartResultCount() {
		return partResultCount;
	}

	public void setPartResultCount(int partResultCount) {
		this.partResultCount = partResultCount;
	}

	public int getGoodPartCount() {
		return goodPartCount;
	}

	public void setGoodPartCount(int goodPartCount) {
		this.goodPartCount = goodPartCount;
	}

	public int getTestCount() {
		return testCount;
	}

	public void setTestCount(int testCount) {
		this.testCount = testCount;
	}

	public int getSiteCount() {
		return siteCount;
	}

	public void setSiteCount(int siteCount) {
		this.siteCount = siteCount;
	}

	public Double getAvgTestTime() {
		return avgTestTime;
	}

	public void setAvgTestTime(Double avgTestTime) {
		this.avgTestTime = avgTestTime;
	}

	public DefaultPartResultHolder getPartResultHolder() {
		return partResultHolder;
	}

	/**
	 * Replaces every summary at once; the old holder is no longer reached from here.
	 */
	public void setPartResultHolder(DefaultPartResultHolder partResultHolder) {
		this.partResultHolder = partResultHolder;
	}
}
