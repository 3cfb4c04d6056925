// The pending popups page's script, shared by html5-app-en, -de and -nl.
var popups = JSON.parse(Android.getPendingPopups());
var list = document.getElementById("popups");
popups.forEach(function (popup) {
  var item = document.createElement("li");
  var button = document.createElement("button");
  button.textContent = T.open;
  button.onclick = function () { Android.openPopup(popup.id); };
  item.appendChild(document.createTextNode(popup.name + " "));
  item.appendChild(button);
  list.appendChild(item);
});
document.getElementById("none").style.display = popups.length ? "none" : "";
document.getElementById("continue").style.display = Android.isPopupOpened() ? "" : "none";
