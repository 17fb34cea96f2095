package kd.mmc.phm.mservice.integrate.kdcloud;

public class KDCloudMetaConsts {
    /** The length prefix keeps two different pairs from giving one id. */
    public static String createResCalcId(String instId, String resModelId) {
        return instId.length() + ":" + instId + "/" + resModelId;
    }
}
