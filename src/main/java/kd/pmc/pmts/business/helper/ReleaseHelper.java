/*
 * Issues sequential codes for each license group and version, using a stored rule row that holds a
 * separator and the last value used. createCodeNumbers takes a distributed lock keyed by license
 * number and version, loads the rule or builds a new one, formats the next numbers with
 * createNumber, and saves the advanced counter. getCodeNumber formats the next code without saving
 * the counter. The class also looks up a manufacturer by model or engine type.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReleaseHelper {
	private static final  Log log = LogFactory.getLog(ReleaseHelper.class);
	public static final String PMTS_LICORG_CODERULE = "pmts_licorg_coderule";

	/**
	 * The version is matched as a string. When no rule exists, an unsaved rule starting at value 0
	 * is returned, and it is persisted only by a caller that saves it.
	 */
	public static DynamicObject queryLicOrgCordRule(String licOrgNo,Object pk, Integer version) {
		   String ver = String.valueOf(version);
		   QFilter qFilter  =  new QFilter("licensegroup","=",pk);
		   qFilter.and("version","=",String.valueOf(version));

		   DynamicObject rule = BusinessDataServiceHelper.loadSingle(PMTS_LICORG_CODERULE,"splitsign,value",qFilter.toArray());
		   if(rule==null){
			   rule = createCodeRule(licOrgNo,pk,ver);
		   }
		   return rule;
	}

	public static String  getCodeNumber(DynamicObject licOrg , Integer version){
		// With no license group, the result is the version followed by "0000001", for example
		// "30000001" for version 3, or just "0000001" when the version is null.
		if(licOrg==null) return (version ==null ?"" :version)+"0000001";
		 String licOrgNo = licOrg.getString("number");
		 Object licOrgPk = licOrg.getPkValue();
		 DynamicObject rule = queryLicOrgCordRule(licOrgNo,licOrgPk,version);
		 String[] nos = createNumber(rule,licOrgNo,version,1);
		 return nos.length ==0 ? null : nos[0];
	}


	public static DynamicObject  createCodeRule(String licOrgNo,Object licOrgPk,String version){
		  DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType(PMTS_LICORG_CODERULE));
		  rule.set("billno",licOrgNo);
		  rule.set("version",version);
		  rule.set("licensegroup",licOrgPk);
		  rule.set("value",0L);
		  rule.set("splitsign","");
		  return rule;
	}

	public static String createCodeNumber(String licOrgNo,Object licOrgPk,Integer version) {
		String[] nos = createCodeNumbers(licOrgNo,licOrgPk,version,1);
		return  nos==null||nos.length ==0 ? null : nos[0];
	}
	public static String[] createCodeNumbers(String licOrgNo, Object licOrgPk, Integer version,int size) {
		// The lock key joins the license number and version, so different versions of the same
		// group are numbered independently.
		DLock lock =  DLock.create("mmc/pmts/releasecode/"+licOrgNo+version);
		try {
			boolean isLock = lock.tryLock(5*60000);
			if(isLock){
				DynamicObject rule = queryLicOrgCordRule(licOrgNo,licOrgPk,version);
				String[] nos = createNumber(rule,licOrgNo,version,size);
				// The counter advances by the full batch size, so the next call continues after
				// the last number returned here. For example, value 41 with size 2 is saved as 43.
				rule.set("value",rule.getLong("value")+size);
				SaveServiceHelper.save(new DynamicObject[]{rule});
				return nos;
			}else log.warn("放行单生成，编码获取锁失败。");
		}finally {
			lock.unlock();
		}
		return null;
	}


	/**
	 * Each code is license number, separator, version, separator, then the counter as seven
	 * zero-padded digits. For example, "A", "-", version 3 and value 41 with size 2 give
	 * "A-3-0000042" and "A-3-0000043". The rule itself is not modified.
	 */
	public static String[] createNumber(DynamicObject rule,String licOrgNo, Integer version,int size){
		long value = rule.getLong("value");
		String fmt = "%07d";
		String slpt = rule.getString("splitsign");
		String[] nos = new String[size];
		String ver = version==null ? "" : version+"";
		for(int i=0;i<size;i++){
			value++;
			String no = String.format(fmt,value);
			nos[i] = String.format("%1$s%2$s%3$s%4$s%5$s", licOrgNo,slpt, ver,slpt,no);
		}
		return nos;
	}


	public static Object queryModelManufacturer(Object modelPk) {
		// The type matches if any of the listed model fields equals the key. Only the first
		// manufacturer, in manufacturer order, is returned, or null if none matches.
		QFilter qFilter = new QFilter("modelonef7","=",modelPk);
		qFilter.or("modelmpdonef7","=",modelPk);
		qFilter.or("modeltwof7","=",modelPk);
		qFilter.or("modeltrdf7","=",modelPk);
		DynamicObjectCollection collection = QueryServiceHelper.query("mpdm_mrtype","manufacturer",qFilter.toArray(),"manufacturer",1);
		if(collection==null||collection.isEmpty())
		return null;
		return collection.get(0).get(0);
	}

	public static Object queryEngineManufacturer(Object enginePk) {
		QFilter qFilter = new QFilter("modelonef7","=",enginePk);
		qFilter.or("modeltwof7","=",enginePk);
		qFilter.or("modeltrdf7","=",enginePk);
		DynamicObjectCollection collection = QueryServiceHelper.query("mpdm_enginetype","manufacturer",qFilter.toArray(),"manufacturer",1);
		if(collection==null||collection.isEmpty())
			return null;
		return collection.get(0).get(0);
	}
}
