package com.belmelia.comunidade.connect;

import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.services.InterestEntry;
import com.belmelia.comunidade.services.ProcessData;
import com.belmelia.comunidade.services.ServiceData;

import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists read from the stored customer information and interest areas (Globals).
 */
public class DataList {

    /**
     * The customer's services, in the order of the main menu.
     */
    public static List<ServiceData> getServices() {
        List<ServiceData> services = new ArrayList<>();
        NodeList nodes = ProcessXml.getNodeList(Globals.getApplication(), "/data/services/service");
        for (int i = 0; i < nodes.getLength(); i++)
            services.add(new ServiceData(nodes.item(i)));
        return services;
    }

    /**
     * The request types of the service whose key ("id" + service id) is given.
     */
    public static List<ProcessData> getProcesses(String key) {
        List<ProcessData> processes = new ArrayList<>();
        NodeList nodes = ProcessXml.getNodeList(Globals.getApplication(),
                "/data/services/service[concat('id', id)='" + key + "']/requests/request");
        for (int i = 0; i < nodes.getLength(); i++)
            processes.add(new ProcessData(nodes.item(i)));
        return processes;
    }

    public static List<InterestEntry> getInterests() {
        List<InterestEntry> interests = new ArrayList<>();
        NodeList nodes = ProcessXml.getNodeList(Globals.getSurveys(), "/data/areas/area");
        for (int i = 0; i < nodes.getLength(); i++)
            interests.add(new InterestEntry(nodes.item(i)));
        return interests;
    }
}
