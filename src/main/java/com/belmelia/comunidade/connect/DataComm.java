/*
 * Issues the app's server calls and reports each result to an ICommFeedback as a tag string, a
 * success flag and a text payload. Most read calls hand getDataFromServer a one-off myLocalLoader,
 * which adds a local cache fallback for when the network is down or the call fails. The other
 * calls start their own thread, build a DeskManConnector, call one operation and map the
 * ReturnInfo straight to the callback. A successful reply normally has its first three characters
 * dropped before it is passed on, while failures carry the full reply or a fixed Portuguese
 * message. getServers, getHierarchy and sendAppReg use the configuration server, the getInfoResi
 * calls take an explicit address, and the rest use App.getServer(); every callback is made from a
 * background thread, so receivers must move UI work to the main thread themselves.
 */
package com.belmelia.comunidade.connect;

import android.content.Context;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.cache.CachedData;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.GeoJson.ServappRequest;
import com.belmelia.comunidade.data.Moraqui;
import com.belmelia.comunidade.data.request.InfoResidencia.fidelizar.FidelizarRequest;
import com.belmelia.comunidade.data.request.InfoResidencia.informar.InformarRequest;
import com.belmelia.comunidade.data.request.InfoResidencia.validar.ValidarRequest;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;

/**
 * Only static methods and no fields: every call builds its own DeskManConnector, so no connection
 * object is shared between calls.
 */
public class DataComm {

    /**
     * Sends a new occurrence on the calling thread and makes no callback. Only when the server
     * accepts it is the local record reqid updated with the id the server assigned; on any failure
     * the local record is left as it was and the error is only printed.
     */
    public static void sendOcorrencia(Context context, String reqid, String type,
                                      String typeName, String title, String description, String data,
                                      double latitude, double longitude, String serviceId) {

        final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
        ReturnInfo objReturn;
        try {
            objReturn = deskManConnector.CreateRequest(title, description, data,
                    type, latitude, longitude);
            // Both checks are needed: an unsent reply is not inspected, and only a reply beginning
            // with OK carries an id. The id is whatever follows the first three characters, so a
            // reply made of OK, one separator character and 123 stores 123.
            if (!objReturn.isUnsent() && objReturn.getOriginal().startsWith("OK")) {
                final String requestid = objReturn.getOriginal().substring(3);
                DBHelper.get().updateRequest(reqid, requestid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches customer info for cli through the cached loader. A null is_config is chosen from the
     * stored customer-info count: s while the count is zero, n once it is not. context must be
     * non-null, because getDataFromServer passes it to PreferencesUtil.setCustomerInfoCount after
     * a successful customerinfo reply.
     */
    public static void getCustomerInfo(Context context, ICommFeedback feedback, String cli, String is_config) {

        if (is_config == null) {
            if (PreferencesUtil.getCustomerInfoCount(context) == 0)
                is_config = "s";
            else
                is_config = "n";
        }

        // Copied to a final local so the anonymous loader can capture it; the parameter was
        // reassigned above and is no longer effectively final.
        final String is_config1 = is_config;

        getDataFromServer(context, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                // The count is read again when the loader runs on the background thread, so the
                // value sent is the one at send time. Only the tag and cli go into the cache
                // arguments; is_config and the count do not.
                return deskManConnector.CustomerInfo(cli, is_config1,
                        "" + PreferencesUtil.getCustomerInfoCount(context));
            }
        }, "customerinfo", cli);

    }

    /**
     * Fetches configuration for cli from an explicit address rather than App.getServer(), with the
     * same cache fallback. context is null because only the customerinfo path uses it.
     */
    public static void getConfigInfo(ICommFeedback feedback, String address, String cli) {

        getDataFromServer(null, feedback, address, new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.ConfigInfo(cli);
            }
        }, "configinfo", cli);

    }

    /**
     * Starts an extra thread only to call getDataFromServer, which starts its own. The callback
     * therefore comes from the inner thread.
     */
    public static void getRequestsType(ICommFeedback feedback, String type) {
        new Thread() {
            @Override
            public void run() {
                getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
                    public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                        return deskManConnector.getRequestsType(type);
                    }
                }, "getrequeststype", type);
            }
        }.start();
    }

    /**
     * Asks the configuration server for server data. Success is taken from objReturn.isOk(), and
     * the full unstripped reply is passed either way. An exception reports its own message, which
     * may be null.
     */
    public static void getServers(ICommFeedback feedback, ServappRequest servappRequest) {

        new Thread() {
            @Override
            public void run() {
                // Goes to the configuration server setting rather than App.getServer(), since it runs
                // before a customer server is known.
                final DeskManConnector deskManConnector = new DeskManConnector(PreferencesUtil.getConfigServer(App.getAppContext()));
                try {
                    ReturnInfo objReturn = deskManConnector.getServer(servappRequest);
                    if (!objReturn.isUnsent()) {
                        feedback.CommCall("servapp", objReturn.isOk(), objReturn.getOriginal());
                    } else {
                        feedback.CommCall("servapp", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("servapp", false, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Same shape as getServers, but every sent reply is reported as success with its full text,
     * whatever isOk() says.
     */
    public static void getHierarchy(ICommFeedback feedback, ServappRequest servappRequest) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(PreferencesUtil.getConfigServer(App.getAppContext()));
                try {
                    ReturnInfo objReturn = deskManConnector.getHierarchy(servappRequest);
                    if (!objReturn.isUnsent()) {
                        feedback.CommCall("hierarchy", true, objReturn.getOriginal());
                    } else {
                        feedback.CommCall("hierarchy", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("hierarchy", false, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Sends fidelizarRequest to the given address. As in getHierarchy, a sent reply counts as
     * success and its full text is passed on unstripped, while an exception reports its own
     * message.
     */
    public static void getInfoResiFidelizar(String address, ICommFeedback feedback, FidelizarRequest fidelizarRequest) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(address);
                try {
                    ReturnInfo objReturn = deskManConnector.getFidelizar(fidelizarRequest);
                    if (!objReturn.isUnsent()) {
                        feedback.CommCall("fidelizar", true, objReturn.getOriginal());
                    } else {
                        feedback.CommCall("fidelizar", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("fidelizar", false, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Same pattern as getInfoResiFidelizar, with validarRequest and the tag validar.
     */
    public static void getInfoResiValidar(String address, ICommFeedback feedback, ValidarRequest validarRequest) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(address);
                try {
                    ReturnInfo objReturn = deskManConnector.getValidar(validarRequest);
                    if (!objReturn.isUnsent()) {
                        feedback.CommCall("validar", true, objReturn.getOriginal());
                    } else {
                        feedback.CommCall("validar", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("validar", false, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Same pattern as getInfoResiFidelizar, with informarRequest and the tag informar.
     */
    public static void getInfoResiInformar(String address, ICommFeedback feedback, InformarRequest informarRequest) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(address);
                try {
                    ReturnInfo objReturn = deskManConnector.getInformar(informarRequest);
                    if (!objReturn.isUnsent()) {
                        feedback.CommCall("informar", true, objReturn.getOriginal());
                    } else {
                        feedback.CommCall("informar", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("informar", false, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Sends what DeskManConnector.sendConfigInfo() builds to the configuration server under the
     * tag appreg. As in getHierarchy, any sent reply is success and carries the full reply.
     */
    public static void sendAppReg(ICommFeedback feedback) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(PreferencesUtil.getConfigServer(App.getAppContext()));
                try {
                    ReturnInfo objReturn = deskManConnector.sendConfigInfo();
                    if (!objReturn.isUnsent()) {
                        feedback.CommCall("appreg", true, objReturn.getOriginal());
                    } else {
                        feedback.CommCall("appreg", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("appreg", false, e.getMessage());
                }
            }
        }.start();
    }


    /**
     * Fetches the splash for cli and splash_version through the cached loader. The version is
     * concatenated with an empty string, so a null version is sent and used as a cache argument as
     * the text null.
     */
    public static void getCustomerSplash(ICommFeedback feedback, String cli, String splash_version) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.CustomerSplash(cli, "" + splash_version);
            }
        }, "customersplash", cli, "" + splash_version);

    }

    /**
     * Loads areas for cli. loadareas is one of the two tags for which getDataFromServer saves a
     * database entry when the network is unavailable.
     */
    public static void getCustomerAreas(ICommFeedback feedback, String cli) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.GetAreas(cli);
            }
        }, "loadareas", cli);

    }

    public static void getQuizInfo(ICommFeedback feedback, String cli) {

        // The interests filter is read from preferences on the caller's thread before the request
        // starts. It is then used both as a server argument and as a cache argument, so it stays
        // fixed for this request even if preferences change meanwhile.
        final String ss = PreferencesUtil.getInterestsFiltered(App.getAppContext());

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadQuizInfo(cli, ss);
            }
        }, "loadquizinfo", cli, ss);

    }

    /**
     * Same as getQuizInfo, but calls LoadQuizOpenedInfo under the tag loadquizopenedinfo.
     */
    public static void getQuizOpenedInfo(ICommFeedback feedback, String cli) {

        final String ss = PreferencesUtil.getInterestsFiltered(App.getAppContext());

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadQuizOpenedInfo(cli, ss);
            }
        }, "loadquizopenedinfo", cli, ss);

    }

    /**
     * Like getQuizInfo, with mode added both to the request and to the cache arguments.
     */
    public static void getQuizList(ICommFeedback feedback, String cli, String mode) {

        final String ss = PreferencesUtil.getInterestsFiltered(App.getAppContext());

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadQuizList(cli, ss, mode);
            }
        }, "loadquizlist", cli, ss, mode);

    }

    /**
     * Fetches the customer policy for cli through the cached loader under the tag getconsent.
     */
    public static void getPolicy(ICommFeedback feedback, String domainname, String cli) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.getCustomerPolicy(cli);
            }
        }, "getconsent", cli);

    }

    /**
     * Reuses LoadQuizList and its loadquizlist tag. The group id is passed where getQuizList
     * passes the interests filter, and mode is fixed to TP. A null groupid becomes the text null,
     * both in the request and in the cache arguments.
     */
    public static void getQuizListByCategory(ICommFeedback feedback, String cli, Long groupid) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadQuizList(cli, String.valueOf(groupid), "TP");
            }
        }, "loadquizlist", cli, "" + groupid, "TP");

    }

    /**
     * Loads the question for interestid through the cached loader, with cli and interestid as
     * cache arguments.
     */
    public static void getQuestion(ICommFeedback feedback, String cli, String interestid) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadQuestion(cli, interestid);
            }
        }, "loadquestion", cli, interestid);

    }

    /**
     * Submits one answer with no cache fallback. If the reply is sent and isOk(), it is passed as
     * success with its first three characters dropped; if it is sent but not ok, it is passed as
     * failure with the full reply. An unsent reply or any exception gives a fixed message. Most of
     * the thread-based methods below repeat this mapping.
     */
    public static void saveAnswer(ICommFeedback feedback, String cli, String quizid, String quiqueid, String optionsid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.SaveAnswer(cli, quizid, quiqueid, optionsid);
                    if (!objReturn.isUnsent()) {
                        // Computed before isOk() is checked. A sent reply shorter than three
                        // characters therefore throws here and is reported as Server Offline, even
                        // when the reply itself was a failure.
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("saveanswer", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("saveanswer", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("saveanswer", false, "Server Offline");
                }
            }
        }.start();

    }

    /**
     * Same as saveAnswer, but calls SaveAnswerContest and reports under saveanswercontest.
     */
    public static void saveAnswerConstest(ICommFeedback feedback, String cli, String quizid, String quiqueid, String optionsid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.SaveAnswerContest(cli, quizid, quiqueid, optionsid);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("saveanswercontest", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("saveanswercontest", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("saveanswercontest", false, "Server Offline");
                }
            }
        }.start();

    }

    /**
     * Sends the authorization text for request type id. On a sent reply the callback payload is
     * authdescription itself, not the server's text, whether or not isOk() holds.
     */
    public static void setRequestTypeAuthorization(ICommFeedback feedback, String cli, String id, String authdescription) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.setRequestTypeAuthorization(cli, id, authdescription);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("setrequesttypeauthorization", objReturn.isOk(), authdescription);
                    } else {
                        feedback.CommCall("setrequesttypeauthorization", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("setrequesttypeauthorization", false, "Server Offline");
                }
            }
        }.start();

    }

    /**
     * Tells the server that contest quizid is given up, with no feedback. The result is not
     * reported anywhere, and any exception is dropped silently.
     */
    public static void giveUpConstest(String cli, String quizid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.GiveUpContest(cli, quizid);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                    }
                } catch (Exception e) {
                }
            }
        }.start();

    }

    public static void getContestList(ICommFeedback feedback, String cli) {

        // The interests filter is read on the caller's thread and sent with cli, as in
        // getQuizInfo.
        final String ss = PreferencesUtil.getInterestsFiltered(App.getAppContext());

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadContestList(cli, ss);
            }
        }, "loadcontestlist", cli, ss);

    }

    /**
     * Loads the contest question for groupid through the cached loader, with cli and groupid as
     * cache arguments.
     */
    public static void getContestQuestion(ICommFeedback feedback, String cli, String groupid) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadContestQuestion(cli, groupid);
            }
        }, "loadcontestquestion", cli, groupid);

    }

    /**
     * Fetches evaluations for requesttype with no cache fallback, using the saveAnswer reply
     * mapping.
     */
    public static void GetEvaluationsByAreas(ICommFeedback feedback, String cli, String requesttype) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.GetEvaluationsByAreas(cli, requesttype);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getevaluationsbyareas", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getevaluationsbyareas", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getevaluationsbyareas", false, "Server Offline");
                }
            }
        }.start();

    }

    /**
     * Fetches the questions and options of evaluationid, using the saveAnswer reply mapping.
     */
    public static void GetEvaluationQuestionsWithOptions(ICommFeedback feedback, String cli, String evaluationid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.GetEvaluationQuestionsWithOptions(cli, evaluationid);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getevaluationquestionswithoptions", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getevaluationquestionswithoptions", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getevaluationquestionswithoptions", false, "Server Offline");
                }
            }
        }.start();

    }

    /**
     * Saves one evaluation answer; giveup and seconds are passed to the connector exactly as
     * given. Uses the saveAnswer reply mapping.
     */
    public static void SaveAnswerEvaluationQuestionOption(ICommFeedback feedback, String cli, String questionid, String optionid, String giveup, String seconds) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.SaveAnswerEvaluationQuestionOption(cli, questionid, optionid,
                            giveup, seconds);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("saveanswerevaluationquestionoption", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("saveanswerevaluationquestionoption", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("saveanswerevaluationquestionoption", false, "Server Offline");
                }
            }
        }.start();

    }

    public static void savePrefs(ICommFeedback feedback, String cli, String prefs) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    // A null prefs is sent as an empty string, so the connector always receives a
                    // non-null value.
                    ReturnInfo objReturn = deskManConnector.savePrefs(cli, (prefs == null ? "" : prefs));
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("saveprefs", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("saveprefs", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("saveprefs", false, "Server Offline");
                }
            }
        }.start();
    }

    /**
     * Fetches one page of news through the cached loader. pagenum and pagesize are among the cache
     * arguments: for page 2 of size 10 the arguments are getnews, cli, prefs, 2, 10, contestlist.
     * langid is sent to the server but is not among them.
     */
    public static void getNews(ICommFeedback feedback, String cli, String langid, String prefs, int pagenum, int pagesize, String contestlist) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadNews(cli, langid, prefs, pagenum, pagesize, contestlist);
            }
        }, "getnews", cli, prefs, "" + pagenum, "" + pagesize, contestlist);
    }

    /**
     * Loads a single news edition, with editionid as its only cache argument.
     */
    public static void getNew(ICommFeedback feedback, String editionid) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadNew(editionid);
            }
        }, "getnew", editionid);
    }

    /**
     * Loads descriptions descsid for cli through the cached loader.
     */
    public static void getDescripts(ICommFeedback feedback, String cli, String descsid) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadDescripts(cli, descsid);
            }
        }, "loaddescripts", cli, descsid);
    }

    /**
     * Asks the server to resend the confirmation e-mail for cli. The callback tag is
     * resendconfirmationmail, and the reply mapping is that of saveAnswer.
     */
    public static void resendConfirmationEMail(ICommFeedback feedback, String cli) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.ResendConfirmationEMail(cli);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("resendconfirmationmail", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("resendconfirmationmail", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("resendconfirmationmail", false, "Server Offline");
                }
            }
        }.start();

    }

    /**
     * Lists the requests of cli through the cached loader.
     */
    public static void listRequests(ICommFeedback feedback, String cli) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.ListRequests(cli);
            }
        }, "listrequests", cli);
    }


    /**
     * Fetches the customer states with no arguments under the tag getcustomerstates. Unlike its
     * neighbours, it also prints the stack trace of an exception.
     */
    public static void getStatusList(ICommFeedback feedback) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.GetCustomerStatus();
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getcustomerstates", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getcustomerstates", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getcustomerstates", false, "Server Offline");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fetches the detail of reqid through the cached loader, with cli and reqid as cache
     * arguments.
     */
    public static void detailRequest(ICommFeedback feedback, String cli, String reqid) {

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.DetailRequest(cli, reqid);
            }
        }, "detailrequest", cli, reqid);
    }

    /**
     * Posts comment on reqid with no cache fallback, using the saveAnswer reply mapping.
     */
    public static void commentRequest(ICommFeedback feedback, String cli, String reqid, String comment) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.CommentRequest(cli, reqid, comment);
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("commentrequest", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("commentrequest", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("commentrequest", false, "Server Offline");
                }
            }
        }.start();
    }

    public static void getLandmarks(ICommFeedback feedback, String cli, String locs) {
        // Commas become hyphens before the value is sent and cached, so 1,2,3 is sent as 1-2-3. A
        // null locs becomes an empty string.
        final String locss = (locs == null ? "" : locs.replace(',', '-'));

        getDataFromServer(null, feedback, App.getServer(), new myLocalLoader() {
            public ReturnInfo execute(DeskManConnector deskManConnector) throws Exception {
                return deskManConnector.LoadLandmarks(cli, locss);
            }
        }, "loadlocais", cli, locss);
    }

    /**
     * Downloads file imageid. On success the payload is imageid, a space and the stripped reply,
     * so the receiver can tell which file the data belongs to from the prefix. On failure the
     * payload is the full reply.
     */
    public static void getFile(ICommFeedback feedback, String imageid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.GetFile(imageid);
                    if (!objReturn.isUnsent()) {
                        final String imagefile = objReturn.getOriginal().substring(3);
                        final String imageidfile = imageid + " " + imagefile;
                        feedback.CommCall("loadfile", objReturn.isOk(), objReturn.isOk() ? imageidfile : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("loadfile", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("loadfile", false, "Server Offline");
                }
            }
        }.start();
    }

    /**
     * Lists the requester's requests for mode and moduleid, with the saveAnswer reply mapping and
     * no cache.
     */
    public static void getRequestByRequester(ICommFeedback feedback, String cli, String mode, String moduleid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    objReturn = deskManConnector.getRequestsByRequester(cli, mode, moduleid);
                    if (!objReturn.isUnsent()) {
                        final String reqsignal = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getrequestsbyrequester", objReturn.isOk(), objReturn.isOk() ? reqsignal : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getrequestsbyrequester", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getrequestsbyrequester", false, "Server Offline");
                }
            }
        }.start();
    }

    public static void getStatesByCustomer(ICommFeedback feedback, String cli) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    // The operation name is passed to the connector as its first argument and
                    // matches the callback tag. The same holds in the requester calls that follow.
                    objReturn = deskManConnector.getStatesByCustomer("getstatesbycustomer", cli);
                    if (!objReturn.isUnsent()) {
                        final String getstates = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getstatesbycustomer", objReturn.isOk(), objReturn.isOk() ? getstates : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getstatesbycustomer", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getstatesbycustomer", false, "Server Offline");
                }
            }
        }.start();
    }

    public static void saveRequesterStates(ICommFeedback feedback, String cli, String states) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    // Sends the requester's chosen states as given, with the saveAnswer reply
                    // mapping.
                    objReturn = deskManConnector.saveRequesterStates("saverequesterstates", cli, states);
                    if (!objReturn.isUnsent()) {
                        final String savestates = objReturn.getOriginal().substring(3);
                        feedback.CommCall("saverequesterstates", objReturn.isOk(), objReturn.isOk() ? savestates : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("saverequesterstates", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("saverequesterstates", false, "Server Offline");
                }
            }
        }.start();
    }

    public static void getRequestDetail(ICommFeedback feedback, String cli, String reqid, String moduleid) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    // Fetches the detail of reqid for moduleid, with the saveAnswer reply mapping.
                    objReturn = deskManConnector.getRequestDetail("getrequestdetail", cli, reqid, moduleid);
                    if (!objReturn.isUnsent()) {
                        final String detail = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getrequestdetail", objReturn.isOk(), objReturn.isOk() ? detail : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getrequestdetail", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getrequestdetail", false, "Server Offline");
                }
            }
        }.start();
    }

    public static void saveCommentRequest(ICommFeedback feedback, String cli, String reqid, String comment) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    // Saves comment on reqid under the tag savecommentrequest, with the saveAnswer
                    // reply mapping.
                    objReturn = deskManConnector.saveCommentRequest("savecommentrequest", cli, reqid, comment);
                    if (!objReturn.isUnsent()) {
                        final String savecomment = objReturn.getOriginal().substring(3);
                        feedback.CommCall("savecommentrequest", objReturn.isOk(), objReturn.isOk() ? savecomment : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("savecommentrequest", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("savecommentrequest", false, "Server Offline");
                }
            }
        }.start();
    }

    /**
     * Saves moraqui on the server. Only when the reply is sent and isOk() is the local copy marked
     * as synced, using the server's id (the reply minus its first three characters). A sent but
     * failed reply gets the same message as an unsent one. feedback may be null here, so every
     * callback is guarded.
     */
    public static void saveMoraqui(ICommFeedback feedback, Moraqui moraqui) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    objReturn = deskManConnector.saveMoraqui("savemoraqui", moraqui);
                    if (!objReturn.isUnsent() && objReturn.isOk()) {
                        final String requestid = objReturn.getOriginal().substring(3);
                        // moraqui.getId() must parse as a long. Otherwise a NumberFormatException
                        // is caught below and reported as Server Offline, even though the server
                        // has already accepted the save.
                        DBHelper.get().syncMoraqui(Long.parseLong(moraqui.getId()), requestid, true);
                        if (feedback != null)
                            feedback.CommCall("savemoraqui", objReturn.isOk(), objReturn.getOriginal());
                    } else {
                        if (feedback != null)
                            feedback.CommCall("savemoraqui", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    if (feedback != null)
                        feedback.CommCall("savemoraqui", false, "Server Offline");
                }
            }
        }.start();
    }

    /**
     * Removes moraqui on the server. The local row is deleted only after a sent isOk() reply, so
     * any failure leaves it in place; feedback may be null, as in saveMoraqui.
     */
    public static void removeMoraqui(ICommFeedback feedback, Moraqui moraqui) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    objReturn = deskManConnector.removeMoraqui("removemoraqui", moraqui);
                    if (!objReturn.isUnsent() && objReturn.isOk()) {
                        DBHelper.get().deleteMoraqui(Long.parseLong(moraqui.getId()));
                        if (feedback != null)
                            feedback.CommCall("removemoraqui", objReturn.isOk(), objReturn.getOriginal());
                    } else {
                        if (feedback != null)
                            feedback.CommCall("removemoraqui", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    if (feedback != null)
                        feedback.CommCall("removemoraqui", false, "Server Offline");
                }
            }
        }.start();
    }

    /**
     * Fetches the requester's moraqui list, with the saveAnswer reply mapping and no cache.
     */
    public static void getMoraquiListByRequester(ICommFeedback feedback) {

        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                ReturnInfo objReturn;
                try {
                    objReturn = deskManConnector.getMoraquiListByRequester("getmoraquilistbyrequester");
                    if (!objReturn.isUnsent()) {
                        final String moraquilist = objReturn.getOriginal().substring(3);
                        feedback.CommCall("getmoraquilistbyrequester", objReturn.isOk(), objReturn.isOk() ? moraquilist : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("getmoraquilistbyrequester", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("getmoraquilistbyrequester", false, "Server Offline");
                }
            }
        }.start();
    }

    // Runs the loader on a background thread; falls back to cached data when offline or when the call fails.
    private static void getDataFromServer(Context context, ICommFeedback feedback, String address, myLocalLoader localloader, String... pars) {

        // The whole exchange runs on this thread, including cache reads and writes and the
        // callback.
        new Thread() {
            @Override
            public void run() {
                // pars[0] is the operation tag, used both for the special cases below and as the
                // callback tag, so every caller passes at least the tag.
                final String what = pars[0];
                // CachedData receives every value in pars, which is why callers list there the
                // arguments that set one reply apart from another.
                final CachedData cachedData = new CachedData(pars);
                final DeskManConnector deskManConnector = new DeskManConnector(address);
                ReturnInfo objReturn;
                // Both start as success and empty; each path below overwrites them before the
                // callback.
                boolean dataOk = true;
                String validno = "";
                // When the network is unavailable, the server is not contacted at all.
                if (!NetworkUtils.networkAvailable()) {
                    // For these two tags only, a database entry with the tag, a null value and the
                    // current time is saved before the cache is read.
                    if (what.equals("customerinfo") || what.equals("loadareas")) {
                        DBHelper.get().saveWebservice(what, null, System.currentTimeMillis());
                    }
                    // A cache hit is reported as success with the cached text; a miss is reported
                    // as failure with the no-connection message.
                    validno = cachedData.readData();
                    dataOk = cachedData.isLoaded();
                    if (!cachedData.isLoaded())
                        validno = "Sem Ligação à Internet";
                } else {
                    try {
                        // The loader picks the server operation; anything it throws goes to the
                        // catch below.
                        objReturn = localloader.execute(deskManConnector);
                        if (objReturn.isOk()) {
                            // The customer-info count is updated only here, on a successful
                            // customerinfo reply. Other tags never reach this call, which is why
                            // they may pass a null context.
                            if (what.equals("customerinfo"))
                                PreferencesUtil.setCustomerInfoCount(context);
                            // Only the stripped payload is cached, so a later cache hit returns
                            // the same text a live success would.
                            validno = objReturn.getOriginal().substring(3);
                            cachedData.writeData(validno);
                            dataOk = objReturn.isOk();
                            if (!objReturn.isOk())
                                validno = objReturn.getOriginal();
                        } else {
                            // A reply that is not isOk() also falls back to the cache. The caller
                            // may then receive earlier cached data flagged as success.
                            validno = cachedData.readData();
                            dataOk = cachedData.isLoaded();
                            if (!cachedData.isLoaded())
                                validno = "Dados não recebidos";
                        }
                    } catch (Exception e) {
                        // Exceptions fall back to the cache the same way and report Server Offline
                        // on a miss. This includes substring failing on an ok reply shorter than
                        // three characters.
                        validno = cachedData.readData();
                        dataOk = cachedData.isLoaded();
                        if (!cachedData.isLoaded())
                            validno = "Server Offline";
                    }
                }
                //noinspection ConstantConditions
                feedback.CommCall(what, dataOk, validno);
            }
        }.start();

    }

    /**
     * Asks the server to forget this requester under the tag forgetrequester, with the saveAnswer
     * reply mapping.
     */
    public static void removeDevice (ICommFeedback feedback) {
        new Thread() {
            @Override
            public void run() {
                final DeskManConnector deskManConnector = new DeskManConnector(App.getServer());
                try {
                    ReturnInfo objReturn = deskManConnector.removeDevice("forgetrequester");
                    if (!objReturn.isUnsent()) {
                        final String validno = objReturn.getOriginal().substring(3);
                        feedback.CommCall("forgetrequester", objReturn.isOk(), objReturn.isOk() ? validno : objReturn.getOriginal());
                    } else {
                        feedback.CommCall("forgetrequester", false, "Dados não recebidos");
                    }
                } catch (Exception e) {
                    feedback.CommCall("forgetrequester", false, "Server Offline");
                }
            }
        }.start();
    }


    /**
     * Each getDataFromServer caller supplies one execute that chooses the DeskManConnector
     * operation and its arguments. Threading, caching and reporting stay in getDataFromServer.
     */
    private interface myLocalLoader {
        ReturnInfo execute(DeskManConnector deskManConnector) throws Exception;
    }
}
