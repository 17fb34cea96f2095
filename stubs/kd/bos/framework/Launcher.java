/* Stand-in for the host platform: starts the service, stops it on Enter or end of input. */
package kd.bos.framework;

import kd.mmc.phm.mservice.framework.service.PHMNodeAppServiceStarter;

public class Launcher {
    public static void main(String[] args) throws Exception {
        PHMNodeAppServiceStarter service = new PHMNodeAppServiceStarter();
        service.start();
        System.out.println(service.getName() + " started; press Enter to stop");
        System.in.read();
        service.stop();
    }
}
