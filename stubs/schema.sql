-- The stand-in database's tables: only the tables and columns the tools use, in plain SQL that H2 takes
-- in MODE=MSSQLServer and in MODE=Oracle. It stands in for the product's SQL Server and Oracle schemas.

CREATE TABLE AbsenceRecord (
    OID varchar(64)
);

CREATE TABLE AccessRightEntity (
    OID varchar(64)
);

CREATE TABLE ActivityDefinition (
    OID varchar(64),
    id varchar(255),
    containerOID varchar(64),
    activityTypeOID varchar(64),
    decisionRuleListOID varchar(64),
    performType varchar(255),
    boundViewInformationOID varchar(64),
    formFieldAccessDefinitionOID varchar(64),
    activityDefinitionName varchar(255),
    performerIds CLOB
);

CREATE TABLE ActivitySetDefinition (
    OID varchar(64),
    id varchar(255),
    containerOID varchar(64)
);

CREATE TABLE ActualParameter (
    OID varchar(64),
    containerOID varchar(64)
);

CREATE TABLE AllUserUnit (
    OID varchar(64)
);

CREATE TABLE AttachmentType (
    OID varchar(64)
);

CREATE TABLE BasicType (
    OID varchar(64)
);

CREATE TABLE BlockActivity (
    OID varchar(64),
    activitySetDefinitionId varchar(255)
);

CREATE TABLE BlockActivityInstance (
    definitionId varchar(255),
    contextOID varchar(64)
);

CREATE TABLE BoundViewInformation (
    OID varchar(64)
);

CREATE TABLE ByValueParameter (
    dataTypeOID varchar(64)
);

CREATE TABLE ChangeActivityStateAudit (
    OID varchar(64),
    sourceOID varchar(64),
    newState int,
    createdTime timestamp
);

CREATE TABLE ChangeProcessStateAudit (
    OID varchar(64),
    sourceOID varchar(64),
    newState int,
    createdTime timestamp
);

CREATE TABLE ChangeWorkItemStateAudit (
    sourceOID varchar(64),
    newState int
);

CREATE TABLE ConditionDefinition (
    OID varchar(64)
);

CREATE TABLE ConformanceClass (
    OID varchar(64)
);

CREATE TABLE CustomAccessRight (
    OID varchar(64)
);

CREATE TABLE CustomProcessPackage (
    OID varchar(64),
    headerOID varchar(64),
    id varchar(255)
);

CREATE TABLE DecisionCondition (
    OID varchar(64),
    containerOID varchar(64)
);

CREATE TABLE DecisionLevel (
    OID varchar(64),
    containerOID varchar(64)
);

CREATE TABLE DecisionRule (
    OID varchar(64),
    decisionLevelOID varchar(64),
    decisionConditionOID varchar(64)
);

CREATE TABLE DecisionRuleList (
    OID varchar(64)
);

CREATE TABLE DefAccessRight (
    OID varchar(64)
);

CREATE TABLE DeployDocServer (
    OID varchar(64),
    documentOID varchar(64)
);

CREATE TABLE DeployedUnit (
    OID varchar(64),
    documentOID varchar(64),
    orgUnitOID varchar(64)
);

CREATE TABLE Doc_Clause (
    docOID varchar(64),
    clauseOID varchar(64)
);

CREATE TABLE Doc_DeployedUnit (
    DocOID varchar(64),
    UnitOID varchar(64)
);

CREATE TABLE Doc_Level (
    upperDocOID varchar(64),
    lowerDocOID varchar(64)
);

CREATE TABLE Doc_RelatedUnit (
    DocOID varchar(64),
    UnitOID varchar(64)
);

CREATE TABLE DocAcsRightRecord (
    OID varchar(64)
);

CREATE TABLE DocCategory (
    OID varchar(64),
    SUPERCATEGORYOID varchar(64)
);

CREATE TABLE DocCmItem_AccessRight (
    DocCmItemOID varchar(64),
    AccessRightOID varchar(64)
);

CREATE TABLE DocCmItem_Category (
    DocCmItemOID varchar(64),
    CategoryOID varchar(64)
);

CREATE TABLE DocCmItem_ISODocLevel (
    DocCmItemOID varchar(64),
    ISODocLevelOID varchar(64)
);

CREATE TABLE DOCCMITEM_ISODOCLEVEL_B (
    DOCCMITEMOID varchar(64),
    ISODOCLEVELOID varchar(64)
);

CREATE TABLE DocCmItem_ISOFilePolicy (
    DocCmItemOID varchar(64),
    ISOFilePolicyOID varchar(64)
);

CREATE TABLE DocCmItem_RefDoc (
    DocCmItemOID varchar(64),
    RefDocOID varchar(64)
);

CREATE TABLE DocDraft (
    OID varchar(64)
);

CREATE TABLE Documents (
    OID varchar(64),
    containerOID varchar(64),
    docNo varchar(255),
    docName varchar(255),
    version int,
    displayVersion varchar(255),
    validFrom timestamp,
    validTo timestamp,
    createdTime timestamp,
    authorOID varchar(64),
    requiredToConvertPDF int
);

CREATE TABLE Employee (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE EXPENSES (
    serialNumber varchar(255),
    txtAmt varchar(255)
);

CREATE TABLE EXPENSES_GRDAP (
    FORMSERIALNUMBER varchar(255),
    txtSerNo varchar(255),
    ddlType varchar(255),
    txtAccUnit varchar(255),
    txtAccId varchar(255),
    hdnAccId varchar(255),
    txtAccFee varchar(255),
    txtAccSiteName varchar(255),
    txtAccSite varchar(255)
);

CREATE TABLE EXPENSES_GRDGV (
    FORMSERIALNUMBER varchar(255),
    seq varchar(255),
    txtInvoiceNo varchar(255),
    dateInvoice_txt varchar(255),
    txtSalerNo varchar(255),
    txtTotalAmt varchar(255),
    txtVatIo varchar(255),
    ddlInvoiceType varchar(255),
    txtIsReport_0 varchar(255),
    hdnInvoiceType varchar(255),
    hdnFormatType varchar(255),
    hdnAutoInvnoFlag varchar(255),
    hdnAutoTaxFlag varchar(255),
    hdnTaxMethod varchar(255),
    txtSales varchar(255),
    hdnIsTaxes varchar(255)
);

CREATE TABLE EXPENSES_GRDSHARE (
    FORMSERIALNUMBER varchar(255),
    seq varchar(255),
    txtShareUnit varchar(255),
    txtShareUnitName varchar(255),
    txtFeeClass varchar(255),
    txtShareExp varchar(255),
    txtAvailableBudget varchar(255),
    txtUsedBudget varchar(255),
    txtRemainBudget varchar(255),
    hdnSegment4First2 varchar(255),
    hdntSegment2 varchar(255),
    hdnControlFlag varchar(255),
    hdnSegment4Last2 varchar(255),
    hdnSegment5 varchar(255)
);

CREATE TABLE FormalParameter (
    OID varchar(64),
    containerOID varchar(64),
    dataTypeOID varchar(64)
);

CREATE TABLE FormCategory (
    OID varchar(64),
    formCategoryName varchar(255),
    objectVersion int,
    description varchar(255),
    createdTime timestamp
);

CREATE TABLE FormDefinition (
    OID varchar(64),
    id varchar(255),
    formDefinitionName varchar(255),
    containerOID varchar(64),
    version int,
    authorName varchar(255),
    validFrom timestamp,
    validTo timestamp,
    createdTime timestamp,
    defSerialize CLOB,
    script CLOB,
    objectVersion int
);

CREATE TABLE FormDefinitionCmItem (
    OID varchar(64),
    id varchar(255),
    categoryOID varchar(64),
    lastVersion int,
    checkoutTime timestamp,
    checkoutUserOID varchar(64),
    objectVersion int
);

CREATE TABLE FormFieldAccessDefinition (
    OID varchar(64),
    formFieldAccessControl CLOB
);

CREATE TABLE FormInstance (
    OID varchar(64),
    definitionOID varchar(64),
    serialNumber varchar(64),
    fieldValues CLOB
);

CREATE TABLE FormOperationDefinition (
    OID varchar(64)
);

CREATE TABLE FormType (
    OID varchar(64),
    formDefinitionId varchar(255)
);

CREATE TABLE FunctionDefinition (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE FunctionLevel (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE Functions (
    OID varchar(64),
    organizationUnitOID varchar(64),
    definitionOID varchar(64),
    approvalLevelOID varchar(64),
    isMain int,
    occupantOID varchar(64),
    specifiedManagerOID varchar(64)
);

CREATE TABLE Group_User (
    GroupOID varchar(64),
    UserOID varchar(64)
);

CREATE TABLE Groups (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE HRAAB (
    processSerialNumber varchar(255),
    hdnCard char(1)
);

CREATE TABLE IAppDefContainer_AppDef (
    IAppDefContainerOID varchar(64),
    ApplicationDefinitionOID varchar(64)
);

CREATE TABLE Implementation (
    OID varchar(64)
);

CREATE TABLE ISOAuthorityGroup (
    OID varchar(64)
);

CREATE TABLE ISOCANCEL001 (
    TEXTBOX_DOCNO varchar(255),
    DATE_DEADDATE timestamp
);

CREATE TABLE ISOClause (
    OID varchar(64),
    objectVersion int,
    clauseNo varchar(255),
    clauseName varchar(255),
    clauseContent CLOB,
    isoDocTypeOID varchar(64)
);

CREATE TABLE ISODocCmItem (
    OID varchar(64),
    id varchar(255),
    lastVersion int,
    publicationStatus varchar(255),
    ABOLISHEDDATE timestamp
);

CREATE TABLE ISODocLevel (
    OID varchar(64),
    isoDocTypeOID varchar(64)
);

CREATE TABLE ISODocType (
    OID varchar(64),
    id varchar(255)
);

CREATE TABLE isoead (
    isoead001 varchar(255),
    isoead002 varchar(255),
    isoead003 varchar(255),
    isoead004 CLOB
);

CREATE TABLE isoeba (
    isoeba001 varchar(255),
    isoeba002 varchar(255),
    isoeba010 varchar(255),
    isoeba011 varchar(255)
);

CREATE TABLE isoebc (
    isoebc001 varchar(255),
    isoebc002 varchar(255),
    isoebc003 varchar(255),
    isoebc004 varchar(255)
);

CREATE TABLE isoebe (
    isoebe001 varchar(255),
    isoebe002 varchar(255),
    isoebe003 varchar(255),
    isoebe004 varchar(255)
);

CREATE TABLE isoebg (
    isoebg001 varchar(255),
    isoebg002 varchar(255),
    isoebg003 varchar(255)
);

CREATE TABLE ISOFile (
    OID varchar(64),
    documentOID varchar(64),
    sourceFileOID varchar(64),
    fileName varchar(255),
    physicalName varchar(255),
    isConvert int,
    requiredToConvertPDF int,
    extensionType varchar(255)
);

CREATE TABLE ISOFilePolicy (
    OID varchar(64)
);

CREATE TABLE ISOFilePolicyMAC (
    OID varchar(64)
);

CREATE TABLE ISOFilePolicyUnit (
    OID varchar(64)
);

CREATE TABLE ISOPaperRecord (
    OID varchar(64)
);

CREATE TABLE ISOTracingData (
    OID varchar(64)
);

CREATE TABLE ISOWatermarkPattern (
    OID varchar(64)
);

CREATE TABLE LocalRelevantData (
    OID varchar(64),
    dataTypeOID varchar(64),
    valueOID varchar(64),
    containerOID varchar(64)
);

CREATE TABLE MailApplication (
    OID varchar(64),
    globalApplication int,
    isDefault int
);

CREATE TABLE NoCmDocument (
    OID varchar(64),
    objectVersion int,
    createdTime timestamp,
    extentionName varchar(255),
    id varchar(255),
    logicalName varchar(255),
    physicalName varchar(255),
    creatorOID varchar(64),
    typeOID varchar(64),
    description varchar(255),
    formInstanceOID varchar(64)
);

CREATE TABLE Nos (
    containerOID varchar(64)
);

CREATE TABLE NotificationContent (
    containerOID varchar(64)
);

CREATE TABLE Organization (
    OID varchar(64),
    id varchar(255)
);

CREATE TABLE OrganizationUnit (
    OID varchar(64),
    organizationOID varchar(64),
    superUnitOID varchar(64),
    levelOID varchar(64),
    managerOID varchar(64),
    ORGANIZATIONGROUPMAIL varchar(255)
);

CREATE TABLE OrganizationUnitLevel (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE OrganizationUnitProperty (
    OID varchar(64)
);

CREATE TABLE OrgUnit_OrgUnitProperty (
    OrganizationUnitPropertyOID varchar(64),
    OrganizationUnitOID varchar(64)
);

CREATE TABLE ParticipantActivityInstance (
    OID varchar(64),
    contextOID varchar(64),
    definitionId varchar(255),
    currentState int,
    createdTime timestamp,
    performType varchar(255)
);

CREATE TABLE ParticipantDefinition (
    OID varchar(64),
    containerOID varchar(64),
    id varchar(255),
    participantType varchar(255)
);

CREATE TABLE ParticularRecord (
    OID varchar(64)
);

CREATE TABLE ParticularRule (
    OID varchar(64)
);

CREATE TABLE ProcessContext (
    OID varchar(64),
    processPackageOID varchar(64),
    containerOID varchar(64)
);

CREATE TABLE ProcessDefinition (
    OID varchar(64),
    id varchar(255),
    headerOID varchar(64),
    accessLevel varchar(255),
    processDefinitionName varchar(255),
    redefinableHeaderOID varchar(64),
    notificationIntervalTimeUnit varchar(255),
    processViewInformationOID varchar(64),
    bundleContainer varchar(64),
    actionAfterAbortedOID varchar(64),
    actionAfterTerminatedOID varchar(64),
    actionAfterCompletedOID varchar(64),
    objectVersion int,
    applyDefaultNoticeContent int,
    lastActivityIdNum int,
    lastActivitySetIdNum int,
    lastTransitionIdNum int,
    lastParticipantIdNum int,
    lastFormalParameterIdNum int,
    allowCanceled int,
    multiNotificationIntervalTime int,
    multiNotification int,
    abortable int,
    noticable int,
    noticeAllAuthority int,
    additionalRules int,
    personalDataProtection int
);

CREATE TABLE ProcessDefinitionHeader (
    OID varchar(64),
    timeEstimationOID varchar(64),
    validFrom timestamp,
    validTo timestamp
);

CREATE TABLE ProcessInstance (
    OID varchar(64),
    contextOID varchar(64),
    serialNumber varchar(255),
    currentState int,
    requesterOID varchar(64),
    relationalManOID varchar(64),
    createdTime timestamp,
    processDefinitionId varchar(255)
);

CREATE TABLE ProcessPackage (
    OID varchar(64),
    headerOID varchar(64),
    id varchar(255),
    processPackageName varchar(255),
    containerOID varchar(64),
    redefinableHeaderOID varchar(64),
    conformanceClassOID varchar(64),
    bundleContainer varchar(64)
);

CREATE TABLE ProcessPackage_ProcessDef (
    ProcessPackageOID varchar(64),
    ProcessDefinitionOID varchar(64)
);

CREATE TABLE ProcessPackageCategory (
    OID varchar(64),
    packageCategoryName varchar(255)
);

CREATE TABLE ProcessPackageCmItem (
    OID varchar(64),
    id varchar(255),
    categoryOID varchar(64),
    lastVersion int
);

CREATE TABLE ProcessPackageHeader (
    OID varchar(64)
);

CREATE TABLE ProcessViewInformation (
    OID varchar(64),
    startActivityBoundInfoOID varchar(64),
    endActivityBoundInfoOID varchar(64)
);

CREATE TABLE ReadingRecord (
    OID varchar(64)
);

CREATE TABLE RedefinableHeader (
    OID varchar(64),
    version int,
    publicationStatus varchar(255)
);

CREATE TABLE RelatedUnit (
    OID varchar(64)
);

CREATE TABLE RelevantDataDefinition (
    OID varchar(64),
    containerOID varchar(64),
    dataTypeOID varchar(64)
);

CREATE TABLE Role (
    OID varchar(64)
);

CREATE TABLE RoleDefinition (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE Route (
    OID varchar(64)
);

CREATE TABLE ScriptingApplication (
    OID varchar(64),
    globalApplication int,
    isDefault int
);

CREATE TABLE SecurityLevel (
    OID varchar(64)
);

CREATE TABLE SessionBeanApplication (
    OID varchar(64),
    id varchar(255),
    globalApplication int,
    isDefault int,
    serverPort varchar(255)
);

CREATE TABLE SnGenRule (
    OID varchar(64)
);

CREATE TABLE SubFlowActivityInstance (
    definitionId varchar(255),
    contextOID varchar(64)
);

CREATE TABLE Test (
    A int
);

CREATE TABLE TimeEstimation (
    OID varchar(64)
);

CREATE TABLE TiptopModel (
    OID varchar(64)
);

CREATE TABLE Title (
    OID varchar(64)
);

CREATE TABLE TitleDefinition (
    OID varchar(64),
    organizationOID varchar(64)
);

CREATE TABLE Tool (
    OID varchar(64),
    id varchar(255),
    containerOID varchar(64),
    applicationDefinitionId varchar(255),
    toolIndex int,
    applicationModeOID varchar(64)
);

CREATE TABLE TransitionDefinition (
    OID varchar(64),
    id varchar(255),
    containerOID varchar(64),
    fromActivityDefinitionId varchar(255),
    toActivityDefinitionId varchar(255),
    conditionOID varchar(64)
);

CREATE TABLE TransitionReference (
    OID varchar(64),
    containerOID varchar(64),
    transitionDefinitionId varchar(255)
);

CREATE TABLE TransitionRestriction (
    OID varchar(64),
    containerOID varchar(64)
);

CREATE TABLE Users (
    OID varchar(64),
    Id varchar(255),
    mailAddress varchar(255),
    LEAVEDATE timestamp,
    password varchar(255),
    enableSubstitute int,
    endSubstituteTime timestamp,
    startSubstituteTime timestamp,
    mailingFrequency int,
    phoneNumber varchar(255),
    localeString varchar(255)
);

CREATE TABLE VettingRecord (
    OID varchar(64)
);

CREATE TABLE VettingType (
    OID varchar(64)
);

CREATE TABLE WebApplication (
    OID varchar(64),
    id varchar(255),
    globalApplication int,
    isDefault int
);

CREATE TABLE WebServicesApplication (
    OID varchar(64),
    id varchar(255),
    globalApplication int,
    isDefault int
);

CREATE TABLE WorkAssignment (
    OID varchar(64),
    objectVersion int,
    workItemOID varchar(64),
    assigneeOID varchar(64),
    assignmentType int,
    isNotice int,
    noticeType int,
    viewTimes int
);

CREATE TABLE WorkCalendar (
    OID varchar(64)
);

CREATE TABLE WorkingHour (
    OID varchar(64)
);

CREATE TABLE WorkItem (
    OID varchar(64),
    workItemName varchar(255),
    currentState int,
    dispatchType int,
    createdTime timestamp,
    completedTime timestamp,
    objectVersion int,
    containerOID varchar(64),
    contextOID varchar(64),
    performerOID varchar(64),
    limits int,
    executiveComment CLOB
);

CREATE TABLE WorkStep (
    OID varchar(64),
    currentState int,
    definitionId varchar(255),
    containerOID varchar(64),
    objectVersion int,
    contextOID varchar(64),
    exceptionHandleDefIndex int,
    numOfExceptionHandle int,
    workStepIndex int
);
