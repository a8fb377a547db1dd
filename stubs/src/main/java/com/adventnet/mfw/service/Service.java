// Stand-in of the service framework's Service, not the real product: only the members that are called.
package com.adventnet.mfw.service;

public interface Service {

    void create(Object serviceConfig) throws Exception;

    void start() throws Exception;
}
