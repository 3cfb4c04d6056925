// Stand-in for the survey engine's pages (SurveyCoder4/index.html and
// SurveyCoder_mobile_version/survey_mobile_de.html). A questionnaire's source_code is
// {"software": "SurveyCoder", "version": 4, "questions": [{"id", "text", "answers": [...]}]};
// the page shows its questions and saves the chosen answers as one JSON object.
var popup = JSON.parse(Android.loadQuestionnaire());
var questions = popup.source_code.questions || [];
document.getElementById("name").textContent = popup.name;
var form = document.getElementById("questions");
questions.forEach(function (question) {
  var block = document.createElement("fieldset");
  var legend = document.createElement("legend");
  legend.textContent = question.text;
  block.appendChild(legend);
  question.answers.forEach(function (answer) {
    var label = document.createElement("label");
    var input = document.createElement("input");
    input.type = "radio";
    input.name = question.id;
    input.value = answer;
    label.appendChild(input);
    label.appendChild(document.createTextNode(" " + answer));
    block.appendChild(label);
    block.appendChild(document.createElement("br"));
  });
  form.appendChild(block);
});

function save() {
  var answers = {};
  var answered = 0;
  questions.forEach(function (question) {
    var checked = document.querySelector("input[name='" + question.id + "']:checked");
    answers[question.id] = checked ? checked.value : "";
    if (checked) answered++;
  });
  var completion = questions.length ? Math.round(100 * answered / questions.length) : 100;
  Android.saveQuestionnaireAnswers(popup.id, 1, 1, "", completion, JSON.stringify(answers));
}
