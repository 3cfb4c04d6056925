// The main page's script, shared by html5-app-en, -de and -nl; each page defines the texts T.
var config = {};
var lastMessageTs = 0;

function $(id) { return document.getElementById(id); }
function show(id, on) { $(id).style.display = on ? "" : "none"; }

function refresh() {
  config = JSON.parse(Android.getConfig());
  var joined = !!config.participant_code;
  show("joined", joined);
  show("join", !joined);
  if (joined) {
    $("title").textContent = config.information_title;
    $("text").textContent = config.information_text;
    $("link").href = config.information_url;
    $("participant").textContent = config.participant_code;
    show("accept", !config.participant_information_accepted);
    show("collection", config.participant_information_accepted);
    show("start", !config.is_data_service_running);
    show("stop", config.is_data_service_running);
  }
}

function join() {
  Android.joinProject($("project_code").value.trim(), $("participant_code").value.trim());
  $("status").textContent = T.waiting;
  setTimeout(poll, 500);
}

function poll() {
  var status = Android.getProjectLoadingStatus();
  if (status === "" || status.indexOf("waiting") === 0) {
    var parts = status.split(" ");
    $("status").textContent = T.waiting + (parts.length === 3 ? " (" + parts[1] + " / " + parts[2] + " bytes)" : "");
    setTimeout(poll, 500);
  } else if (status === "ok") {
    $("status").textContent = "";
    refresh();
  } else {
    $("status").textContent = T[status] || T.error;
  }
}

function accept() { Android.acceptParticipantInformation(); refresh(); }
function start() { Android.startDataCollection(); setTimeout(refresh, 1500); }
function stop() { Android.stopDataCollection(); }
function leave() { if (confirm(T.leave)) { Android.leaveProject(); refresh(); } }

function showDebug() {
  if ($("debug_password").value !== config.debug_password || config.debug_password === "") return;
  show("debug_messages", true);
  var messages = JSON.parse(Android.getDebugMessages(lastMessageTs));
  messages.forEach(function (m) {
    var line = document.createElement("div");
    line.textContent = new Date(m.ts).toLocaleTimeString() + " " + m.type + " " + m.tag + ": " + m.message;
    $("debug_messages").appendChild(line);
    lastMessageTs = m.ts;
  });
  setTimeout(showDebug, 1000);
}

refresh();
// follow the service's state while joined (before joining, configToJSON logs its missing popups)
setInterval(function () { if (config.participant_code) refresh(); }, 2000);
